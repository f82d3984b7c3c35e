/*
 * Issues and checks tokens of the form PA1.payload.signature, with both parts in URL-safe Base64
 * without padding and signed with SHA256withRSA. The payload is binary: version 1, a field count,
 * then each key and value as a length-prefixed UTF-8 string in sorted key order, so equal maps
 * give equal bytes. verify checks the signature before parsing anything, then enforces the same
 * limits encode does (1 to 32 fields, keys up to 64 bytes, values up to 4096) and returns a
 * read-only sorted map. Helpers cover key loading, SHA-256 hex digests and required field lookup.
 */
package zalvadex.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class SignedToken {
  private SignedToken(){}
  public static String sign(Map<String,String> fields,PrivateKey key){
    try{byte[] payload=encode(fields);Signature s=Signature.getInstance("SHA256withRSA");s.initSign(key);s.update(payload);return "PA1."+b64(payload)+"."+b64(s.sign());}
    catch(GeneralSecurityException|IOException e){throw new IllegalArgumentException("无法签发凭证",e);}
  }
  public static Map<String,String> verify(String code,PublicKey key){
    // Caps the input at 16384 characters before any decoding or signature work.
    try{if(code==null||code.length()>16384)throw new IllegalArgumentException("凭证长度无效");
      // The -1 limit keeps empty trailing parts, so "PA1.x." splits into three parts and fails
      // later rather than collapsing to two.
      String[] p=code.trim().split("\\.",-1);if(p.length!=3||!p[0].equals("PA1"))throw new IllegalArgumentException("凭证格式无效");
      // Bad Base64 throws IllegalArgumentException directly, which is already the type this method
      // reports.
      byte[] payload=Base64.getUrlDecoder().decode(p[1]),sig=Base64.getUrlDecoder().decode(p[2]);
      Signature s=Signature.getInstance("SHA256withRSA");s.initVerify(key);s.update(payload);if(!s.verify(sig))throw new IllegalArgumentException("凭证签名无效");
      DataInputStream in=new DataInputStream(new ByteArrayInputStream(payload));if(in.readInt()!=1)throw new IllegalArgumentException("未知凭证版本");
      int n=in.readInt();if(n<1||n>32)throw new IllegalArgumentException("字段数量无效");Map<String,String> m=new TreeMap<>();
      // A repeated key is rejected rather than letting the later value replace the earlier one.
      for(int i=0;i<n;i++){String k=read(in,64),v=read(in,4096);if(m.put(k,v)!=null)throw new IllegalArgumentException("重复字段");}
      // Any bytes left after the last declared field make the token invalid.
      if(in.available()!=0)throw new IllegalArgumentException("凭证尾部数据无效");return Collections.unmodifiableMap(m);
    }catch(GeneralSecurityException|IOException e){throw new IllegalArgumentException("凭证校验失败",e);}
  }
  /**
   * Expects an X.509 (SubjectPublicKeyInfo) RSA key in standard Base64, not the URL-safe alphabet
   * used for tokens.
   */
  public static PublicKey publicKey(String base64){try{return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));}catch(GeneralSecurityException|IllegalArgumentException e){throw new IllegalArgumentException("公钥无效",e);}}
  /**
   * Returns 64 lowercase hex characters; x&255 turns a negative byte such as -1 into ff instead of
   * a sign-extended value.
   */
  public static String sha256(byte[] data){try{var h=MessageDigest.getInstance("SHA-256").digest(data);StringBuilder b=new StringBuilder();for(byte x:h)b.append(String.format(Locale.ROOT,"%02x",x&255));return b.toString();}catch(GeneralSecurityException e){throw new IllegalStateException(e);}}
  public static String hash(String s){return sha256(s.getBytes(StandardCharsets.UTF_8));}
  public static String required(Map<String,String> m,String k){String v=m.get(k);if(v==null||v.isEmpty())throw new IllegalArgumentException("缺少字段 "+k);return v;}
  /**
   * A non-numeric value throws NumberFormatException, which is a subclass of
   * IllegalArgumentException.
   */
  public static long number(Map<String,String> m,String k){return Long.parseLong(required(m,k));}
  /**
   * Copying into a TreeMap sorts the keys, so the signed bytes do not depend on the caller's map
   * order.
   */
  private static byte[] encode(Map<String,String> fields)throws IOException{if(fields.isEmpty()||fields.size()>32)throw new IllegalArgumentException("字段数量无效");ByteArrayOutputStream b=new ByteArrayOutputStream();DataOutputStream out=new DataOutputStream(b);out.writeInt(1);out.writeInt(fields.size());for(var e:new TreeMap<>(fields).entrySet()){write(out,e.getKey(),64);write(out,e.getValue(),4096);}return b.toByteArray();}
  private static void write(DataOutputStream o,String s,int max)throws IOException{byte[]a=s.getBytes(StandardCharsets.UTF_8);if(a.length>max)throw new IllegalArgumentException("字段过长");o.writeInt(a.length);o.write(a);}
  /**
   * Checking n against available() refuses a length larger than the remaining payload before
   * allocating the array.
   */
  private static String read(DataInputStream in,int max)throws IOException{int n=in.readInt();if(n<0||n>max||n>in.available())throw new IOException("字段长度无效");byte[]b=new byte[n];in.readFully(b);return new String(b,StandardCharsets.UTF_8);}
  private static String b64(byte[] b){return Base64.getUrlEncoder().withoutPadding().encodeToString(b);}
}
