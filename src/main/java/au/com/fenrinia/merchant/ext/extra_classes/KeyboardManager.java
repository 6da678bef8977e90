package au.com.fenrinia.merchant.ext.extra_classes;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardManager {

	private InputMethodManager imm;
	private Context context; 
	
	// This is always to be called from an activity
	public KeyboardManager(Context activityContext){
		context = activityContext;
		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	// Without a view, the activity's currently focused view is used
	public boolean dismissKeyboard(View view){
		boolean dismissed = false;
		try{
			 if(view != null) {
			    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			 }else{
			    // The cast needs an Activity context; a non-Activity context or no focused view
			    // throws here and gives false.
			    imm.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0); 
			 }
			 dismissed = true;
		}catch(Exception ex){
		}
		return dismissed;
	}
	
	// ALWAYS make sure a view is passed in!!!!
	public boolean showKeyboard(View view){
		boolean shown = false;
		try{ 
			 // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
			 imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			 shown = true;
		}catch(Exception ex){
		}
		return shown;
	}
	
	public void toggleSoftKeyboard(){
		// Flips visibility: it shows the keyboard when hidden and hides it when shown.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
}
