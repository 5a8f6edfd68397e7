// Stand-in for ACProgress (cc.cloudist.acplibrary) ACProgressConstant: the spin direction the app names.
package cc.cloudist.acplibrary;

public final class ACProgressConstant {
    public static final int DIRECT_CLOCKWISE = 100;
}
