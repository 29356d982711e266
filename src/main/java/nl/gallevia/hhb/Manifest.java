/*
 * Holds the name of the app's custom C2D_MESSAGE permission as a string constant.
 */
package nl.gallevia.hhb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nl.gallevia.hhb.permission.C2D_MESSAGE";
    }
}
