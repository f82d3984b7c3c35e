package zalvadex.gameui;

public final class R{
  private R(){}
}
