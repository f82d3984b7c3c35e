/*
 * Decides whether the app may run on this device from a mutable State that holds an activation
 * code, a trial window, denied license ids and a policy receipt. Every method is synchronized on
 * the instance. Most methods pass their time through time(), which keeps state.maxTime at the
 * largest time seen, so a clock set back cannot stretch a trial or revive an expired code. Codes
 * are checked with LicenseVerifier and SignedToken against one public key. access() ranks a free
 * policy first, then a stored code, then the trial.
 */
package zalvadex.license;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Entitlements {
  public enum Status{FREE,ACTIVE,OFFLINE_ACTIVATED,TRIAL,EXPIRED,REVOKED,DEVICE_MISMATCH,NOT_ACTIVATED}
  public static final class State{
    public String code="";
    public String device="";
    public long trialStart,trialEnd,maxTime;
    public boolean confirmed;
    /**
     * Ids of licenses ruled invalid. activateOffline refuses them, access reports them as REVOKED,
     * and acceptActive removes them again.
     */
    public final Set<String> denied=new HashSet<>();
    public String trialReceipt="";
    public String policyReceipt="";
  }
  /**
   * expiresAt is the code's expiry or the trial end, in the same milliseconds as now, and 0 when
   * neither applies.
   */
  public static final class Access{public final Status status;public final long expiresAt;public final boolean allowed;public Access(Status s,long e,boolean a){status=s;expiresAt=e;allowed=a;}}
  private final String app;
  private final String device;
  private final PublicKey key;
  private final int defaultTrialDays;
  private final State state;
  private boolean free;
  public Entitlements(String app,String device,PublicKey key,int trialDays,State state){this(app,device,key,trialDays,state,false);}
  public Entitlements(String app,String device,PublicKey key,int trialDays,State state,boolean free){
    if(trialDays<0||trialDays>365)throw new IllegalArgumentException("试用天数无效");
    this.app=app;this.device=device;this.key=key;this.defaultTrialDays=trialDays;this.state=state;this.free=free;
    // A stored policy receipt is verified again on construction, so an invalid one throws out of
    // the constructor.
    if(!state.policyReceipt.isBlank())acceptPolicy(state.policyReceipt);
  }
  public synchronized Access activateOffline(String code,long now){
    long safe=time(now);Map<String,String> map=LicenseVerifier.verify(code,key,app,safe);
    String bound=map.get("device");
    // A code without a device field is accepted on any device.
    if(bound!=null&&!DeviceIds.same(bound,device))throw new IllegalArgumentException("激活码属于另一台设备");
    if(state.denied.contains(map.get("id")))throw new IllegalArgumentException("此授权已被云端判定无效，请联网重新激活");
    // confirmed survives only when the same code is entered again for the same device. Otherwise
    // it is reset, and access reports OFFLINE_ACTIVATED until acceptActive confirms it.
    boolean verifiedSameCode=state.code.equals(code.trim())&&DeviceIds.same(state.device,device);
    state.code=code.trim();state.device=device;if(!verifiedSameCode)state.confirmed=false;return access(safe);
  }
  /**
   * The trial starts only once. With 14 days the end is start plus 1,209,600,000 ms. With 0 days
   * the end equals the start, so access reports EXPIRED at once.
   */
  public synchronized Access startTrial(long now){long safe=time(now);if(state.trialStart==0){state.trialStart=safe;state.trialEnd=safe+defaultTrialDays*86_400_000L;}return access(safe);}
  /**
   * A free policy reports Long.MAX_VALUE; otherwise the result is never below 0.
   */
  public synchronized long trialRemaining(long now){return free?Long.MAX_VALUE:Math.max(0,state.trialEnd-time(now));}
  public Access access(long now){
    synchronized(this){long safe=time(now);if(free)return new Access(Status.FREE,0,true);
    if(!state.code.isEmpty()){
      // The checks run in order: device binding, expiry, denied id, and then the full license
      // check. Any exception from parsing or verification reports NOT_ACTIVATED instead of
      // propagating.
      try{Map<String,String> m=SignedToken.verify(state.code,key);long expires=SignedToken.number(m,"expires");
        if(!DeviceIds.same(device,state.device)||(m.containsKey("device")&&!DeviceIds.same(device,m.get("device"))))return new Access(Status.DEVICE_MISMATCH,expires,false);
        if(safe>=expires)return new Access(Status.EXPIRED,expires,false);
        if(state.denied.contains(m.get("id")))return new Access(Status.REVOKED,expires,false);
        // Re-runs the type, app, issue-time and id checks that the lines above do not cover; a
        // failure falls into the catch.
        LicenseVerifier.verify(state.code,key,app,safe);
        return new Access(state.confirmed?Status.ACTIVE:Status.OFFLINE_ACTIVATED,expires,true);
      }catch(RuntimeException e){return new Access(Status.NOT_ACTIVATED,0,false);}
    }
    // Without a code, a started trial is allowed strictly before trialEnd and reports EXPIRED from
    // trialEnd on.
    if(state.trialStart>0)return new Access(safe<state.trialEnd?Status.TRIAL:Status.EXPIRED,state.trialEnd,safe<state.trialEnd);
    return new Access(Status.NOT_ACTIVATED,0,false);}
  }
  public synchronized void acceptActive(String code,long now){
    Map<String,String> m=LicenseVerifier.verify(code,key,app,now);
    if(m.containsKey("device")&&!DeviceIds.same(device,m.get("device")))throw new IllegalArgumentException("设备不匹配");
    // Removing the id from denied lets a code that was rejected earlier work again once it is
    // accepted. maxTime is set to now directly, not through time().
    state.denied.remove(m.get("id"));state.code=code;state.device=device;state.confirmed=true;state.maxTime=now;
  }
  public synchronized void rejectCurrent(){if(state.code.isEmpty())return;Map<String,String>m=SignedToken.verify(state.code,key);state.denied.add(SignedToken.required(m,"id"));state.confirmed=false;}
  /**
   * Codes signed for another app are ignored. A matching id is denied, and confirmed is cleared
   * only when the code is the stored one.
   */
  public synchronized void rejectCode(String code){Map<String,String>m=SignedToken.verify(code,key);if(!app.equals(m.get("app")))return;state.denied.add(SignedToken.required(m,"id"));if(state.code.equals(code.trim()))state.confirmed=false;}
  public synchronized void acceptTrial(long start,long end,String receipt,long now){
    if(start<=0||end<start)throw new IllegalArgumentException("试用回执无效");
    state.trialStart=start;state.trialEnd=end;state.trialReceipt=receipt;state.maxTime=now;
  }
  public synchronized void acceptPolicy(String receipt){
    Map<String,String> m=SignedToken.verify(receipt,key);
    // The receipt must be of type status or trial, for this app, for this exact device string
    // (compared with equals, not DeviceIds.same), with free spelled exactly true or false.
    if(!Arrays.asList("status","trial").contains(m.get("type"))||!app.equals(m.get("app"))||!device.equals(m.get("device"))||!Arrays.asList("true","false").contains(m.get("free")))throw new IllegalArgumentException("免费策略无效");
    free=Boolean.parseBoolean(m.get("free"));state.policyReceipt=receipt;
  }
  // Never lets the clock move backwards: returns the largest time seen so far.
  private long time(long now){state.maxTime=Math.max(state.maxTime,now);return state.maxTime;}
}
