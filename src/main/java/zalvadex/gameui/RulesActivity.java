/*
 * Shows the rules of one game as a scrolling column of rounded panels beneath a bar holding a back
 * button and a bold title. Callers start it through open, which passes the game key as the "game"
 * intent extra. onCreate builds the whole view tree in code, then asks GameRules.sections for
 * title and text pairs and adds one panel per pair to the shared body layout, so body must exist
 * before any section is added.
 */
package zalvadex.gameui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import zalvadex.sdk.SystemBars;

public final class RulesActivity extends Activity {
  private LinearLayout body;
  public static void open(Activity a, String game){a.startActivity(new Intent(a, RulesActivity.class).putExtra("game", game));}
  @Override public void onCreate(Bundle saved){
    super.onCreate(saved); SystemBars.apply(this, 0xfff5f3ed);
    // The listener pads the root by the system bar insets, so content clears the status and
    // navigation bars; API 30 and up read them through the Insets type, while older versions use
    // the separate inset getters.
    String game=getIntent().getStringExtra("game"); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff5f3ed); root.setOnApplyWindowInsetsListener((v, inset)->{
      if(Build.VERSION.SDK_INT>=30){Insets i=inset.getInsets(WindowInsets.Type.systemBars()); v.setPadding(i.left,i.top,i.right,i.bottom);}
      else v.setPadding(inset.getSystemWindowInsetLeft(), inset.getSystemWindowInsetTop(), inset.getSystemWindowInsetRight(), inset.getSystemWindowInsetBottom());
      return inset; });
    LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(14),dp(6),dp(20),dp(6));
    Button back=new Button(this); back.setText("‹ 返回"); back.setTextColor(0xff315b46); back.setTextSize(16); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v->finish());
    bar.addView(back, new LinearLayout.LayoutParams(dp(84),dp(50)));
    TextView t=text("规则",22,0xff254e3c); t.setTypeface(null, android.graphics.Typeface.BOLD); bar.addView(t); root.addView(bar);
    ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20),dp(10),dp(20),dp(28));
    // A height of 0 with weight 1 makes the scroll view take all space left under the bar.
    // requestApplyInsets after setContentView makes the insets listener run for the attached root.
    scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1,0,1)); setContentView(root); root.requestApplyInsets();
    // Each entry is read as a pair, with index 0 as the panel heading and index 1 as its body
    // text.
    for(String[] p:GameRules.sections(game)) section(p[0],p[1]);
  }
  private void section(String title, String text){
    LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(20),dp(18),dp(20),dp(18));
    GradientDrawable b=new GradientDrawable(); b.setColor(0xffe8eee2); b.setCornerRadius(dp(20)); panel.setBackground(b);
    TextView h=text(title,19,0xff285b46); h.setTypeface(null, android.graphics.Typeface.BOLD); panel.addView(h);
    // The extra line spacing is dp(5) added to each line. Selectable text lets the reader copy the
    // rules.
    TextView p=text(text,16,0xff43584a); p.setPadding(0,dp(10),0,0); p.setLineSpacing(dp(5),1); p.setTextIsSelectable(true); panel.addView(p);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,dp(12)); body.addView(panel,lp);
  }
  private TextView text(String s,int sp,int color){TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(color); return v;}
  /**
   * Converts dp to pixels and rounds; for example, at density 2.75, dp(20) gives 55 px.
   */
  private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
