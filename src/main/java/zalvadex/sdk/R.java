package zalvadex.sdk;

public final class R {
    private R() {}
}
