/*
 * Invite row for SentInviteAdapter: an id and the email it displays.
 */
package app.feed;

public class SentInvite {

    public long id;
    public String email;

    public SentInvite(long id, String email)
    {
        this.id = id;
        this.email = email;
    }
}
