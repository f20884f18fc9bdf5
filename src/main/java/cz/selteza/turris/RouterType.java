package cz.selteza.turris;

/**
 * Router models the application knows. Each model is recognised by the board name
 * ({@code board-name} in the router's statistics and {@code board} in its QR token):
 * <ul>
 * <li>{@link #TURRIS_10}: "rtrs01"</li>
 * <li>{@link #TURRIS_11}: "rtrs11"</li>
 * <li>{@link #TURRIS_OMNIA_01}: "omnia01"</li>
 * <li>{@link #TURRIS_OMNIA_01_1G}: "omnia01-1g"</li>
 * <li>{@link #TURRIS_OMNIA_01_2G}: "omnia01-2g"</li>
 * <li>{@link #TURRIS_OMNIA_01_1G_NW}: "omnia01-1g-nw"</li>
 * </ul>
 * Board names are matched exactly. The stand-in router of the tests reports "rtrs01".
 */
public enum RouterType {
    TURRIS_10("rtrs01"),
    TURRIS_11("rtrs11"),
    TURRIS_OMNIA_01("omnia01"),
    TURRIS_OMNIA_01_1G("omnia01-1g"),
    TURRIS_OMNIA_01_2G("omnia01-2g"),
    TURRIS_OMNIA_01_1G_NW("omnia01-1g-nw");

    private final String modelId;

    RouterType(String modelId) {
        this.modelId = modelId;
    }

    /**
     * @param modelId board name reported by the router
     * @return the router type of that board name, or null for null or an unknown name
     */
    public static RouterType getRouterTypeForModelId(String modelId) {
        for (RouterType routerType : values()) {
            if (routerType.modelId.equals(modelId)) {
                return routerType;
            }
        }
        return null;
    }
}
