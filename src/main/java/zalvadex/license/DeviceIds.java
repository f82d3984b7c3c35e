/*
 * Normalizes device identifiers and maps the 64-hex-digit form to a 20-digit decimal short form,
 * so either form can be checked, compared or shown.
 */
package zalvadex.license;

import java.math.BigInteger;
import java.util.Locale;

public final class DeviceIds {
  private static final BigInteger SPACE=BigInteger.TEN.pow(20);
  private DeviceIds(){}
  public static String shortId(String id){
    String n=normalize(id);
    if(n.matches("[0-9]{20}"))return n;
    if(!n.matches("[a-f0-9]{64}"))throw new IllegalArgumentException("设备号无效");
    // Reads the 256-bit hex value, keeps it modulo 10^20 and zero-pads it to 20 digits; a value of
    // 5 becomes nineteen zeros followed by 5.
    return String.format(Locale.ROOT,"%020d",new BigInteger(n,16).mod(SPACE));
  }
  public static String normalize(String id){return id==null?"":id.trim().replace(" ","").replace("-","").toLowerCase(Locale.ROOT);}
  public static boolean valid(String id){return normalize(id).matches("[a-f0-9]{64}|[0-9]{20}");}
  public static boolean same(String a,String b){String x=normalize(a),y=normalize(b);
    if(x.equals(y))return true;
    // A long form matches a short one when its reduction equals it. Two long forms, or two short
    // forms, must match exactly.
    if(x.matches("[a-f0-9]{64}")&&y.matches("[0-9]{20}"))return shortId(x).equals(y);
    if(y.matches("[a-f0-9]{64}")&&x.matches("[0-9]{20}"))return shortId(y).equals(x);
    return false;}
  /**
   * Inserts a space after each group of four digits except the last, giving five groups such as
   * "1234 5678 9012 3456 7890".
   */
  public static String display(String id){if(id==null||id.isBlank())return "";return shortId(id).replaceAll("(.{4})(?!$)","$1 ");}
}
