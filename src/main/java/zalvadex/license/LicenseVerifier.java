/*
 * Checks that a signed code is a license for the given app, was issued no more than 300,000 ms
 * (five minutes) after now, has an expiry after its issue time and after now, and carries a
 * non-empty id. It returns the code's fields.
 */
package zalvadex.license;

import java.security.PublicKey;
import java.util.Map;

public final class LicenseVerifier {
  private LicenseVerifier(){}
  public static Map<String,String> verify(String code,PublicKey key,String app,long now){
    Map<String,String> m=SignedToken.verify(code,key);
    if(!"license".equals(m.get("type"))||!app.equals(m.get("app")))throw new IllegalArgumentException("激活码不适用于此应用");
    long issued=SignedToken.number(m,"issued"),expires=SignedToken.number(m,"expires");
    if(issued<=0||expires<=issued||issued>now+300_000L)throw new IllegalArgumentException("激活码时间无效，请检查系统时间");
    if(now>=expires)throw new IllegalArgumentException("激活码已到期");
    SignedToken.required(m,"id");return m;
  }
}
