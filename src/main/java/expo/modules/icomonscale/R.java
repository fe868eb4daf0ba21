package expo.modules.icomonscale;

public final class R {

    private R() {}
}
