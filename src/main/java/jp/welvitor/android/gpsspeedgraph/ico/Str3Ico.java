/*
 * Draws the first three characters of its text in white, centred, as a small square icon view. It
 * shows or hides itself by width rather than by view visibility: setVisible sets the height to the
 * size_Up_Icon dimension and the width to that height when shown or 0 when hidden, then redraws.
 * onDraw paints only while mVisible is true. Only the constructor that takes a String sets the
 * text.
 */
package jp.welvitor.android.gpsspeedgraph.ico;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import jp.welvitor.android.gpsspeedgraph.R;

public class Str3Ico extends View {
	
	private Context mCtx;
	private String	mStr;			/**アイコンの幅に表示する文字列（最大３文字想定） */
	/**
	 * Starts false, so nothing is drawn and setSize is not applied until setVisible is called.
	 */
	private boolean mVisible = false;	/**表示非表示 */

	public Str3Ico(Context context, String str){
		super(context);	// コンテキストを引継ぎ
        mCtx = context;	// コンテキストを保存させ
        setText(str);	// アイコンテキストを設定
	}

    public Str3Ico(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);	// コンテキストを引継ぎ
    }

	public Str3Ico(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVisible(boolean b){
		mVisible = b;		// 表示非表示を保持
		setSize();			// リサイズ（再レイアウト発生させないと、協調されない）
		invalidate();		// 再描画
	}

    /**
     * Only redraws; the size depends on visibility, not on the text, so no relayout is needed
     * here.
     */
    public void setText(String str){
    	mStr = str;
    	invalidate();		// 再描画
	}

    // 幅を文字表示にするため、Viewのサイズを変える
	private void setSize(){
		// getLayoutParams is dereferenced directly, so setVisible must only be called once the
		// view has layout params, such as after it is added to a parent.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = getResources().getDimensionPixelSize(R.dimen.size_Up_Icon);			// アイコン+マージンが高さとなり、幅は表示非表示のみ考慮する
		// 横幅は表示＞高さ・非表示＞０（高さを意識しないので縦サイズは表示非表示で変更させない）
		lp.width = mVisible?lp.height:0;
		setLayoutParams(lp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 非表示の場合は表示させない
		if(mVisible){
	  		int width	= getWidth() ;
	   		int height	= getHeight() ;

	    	Paint p = new Paint();
	    	p.setColor(Color.WHITE);
	    	p.setAntiAlias( true );

	    	Paint sp = new Paint(p);
	    	sp.setTextAlign(Paint.Align.CENTER);
	    	sp.setTypeface(Typeface.MONOSPACE);
		   	sp.setTextSize(height);	// 文字サイズを高さに合わせる
	    	sp.setTextScaleX(0.5f);		// 文字列は3文字まで表示させる

	    	// Setting the baseline at height/2 - (ascent+descent)/2 centres the glyphs vertically,
	    	// since ascent is negative: with ascent -30 and descent 8 on a height of 40, the
	    	// baseline is 20 + 11 = 31.
	    	Paint.FontMetrics fm = sp.getFontMetrics();
	    	// 中央へ文字列を表示
	    	canvas.drawText(mStr.substring(0,3), (float) width / 2, (float) height / 2 - (fm.ascent + fm.descent)/2, sp);
		}
	}
}
