package expo.modules.ailinkscale;

public final class R {

    private R() {}
}
