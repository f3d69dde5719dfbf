package app.map2;

/**
 * tipi di percorso: sconosciuto, a piedi, in bicicletta, in auto
 */
public enum RouteType {
    /**
     * UNKNOWN is declared first, so its ordinal is 0.
     */
    ROUTE_TYPE_UNKNOWN,
    ROUTE_TYPE_WALK,
    ROUTE_TYPE_BIKE,
    ROUTE_TYPE_CAR,
}
