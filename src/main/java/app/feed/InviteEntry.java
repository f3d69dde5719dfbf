/*
 * One friend invite row: an id, plus the name and email the invite adapter shows.
 */
package app.feed;

public class InviteEntry {
    public long id;
    public String name;
    public String email;

    public InviteEntry(long id, String name, String email)
    {
        this.id = id;
        this.name = name;
        this.email = email;
    }


}
