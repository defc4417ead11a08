/*
 * Swipes that start over a scrollable child normally go to that child. This pager skips that check
 * on the Enroute page while its list is active, so the pager itself takes horizontal drags there.
 */
package ralleren.standstarter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.fragments.EnrouteFragment;

public class CustomViewPager extends ViewPager
{
	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		boolean bVal= false;
		// The title match ignores case, so "ENROUTE" also matches. On any other page, or when the
		// list is inactive, the stock ViewPager check decides.
		if (MainActivity.getToolBarTitle().equalsIgnoreCase("Enroute") ){
			if(EnrouteFragment.isListActive){
				bVal =false;
			}else{
				bVal = super.canScroll(v, checkV, dx, x, y);
			}
		}
		else
			bVal = super.canScroll(v, checkV, dx, x, y);
		return bVal;

	}
}
