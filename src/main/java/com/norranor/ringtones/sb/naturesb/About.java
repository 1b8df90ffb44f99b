/*
 * Shows a fixed about screen with an info icon in the title bar; tapping the about box closes the
 * activity.
 */
package com.norranor.ringtones.sb.naturesb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class About extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	final Window w = getWindow();
    	// The window feature must be requested before setContentView runs, or Android throws.
    	w.requestFeature(Window.FEATURE_LEFT_ICON);    	
    	setTitle(R.string.about);
    	setContentView(R.layout.about);
    	findViewById(R.id.aboutBox).setOnClickListener(this);        
        w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);          
    }

	@Override
	public void onClick(View v) {
		finish();
	}	
	
}
