/*
 * Searches an activity's view tree for navigation layout pieces. The activity overload takes the
 * android.R.id.content view. When that view is a ViewGroup, it is passed to the ViewGroup
 * overload, which runs a side-menu search. Otherwise the activity overload returns null.
 */
package tr.com.bralenor.wix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.reactnativenavigation.views.SideMenu;

public class WixViewGroupUtils {
    public static RelativeLayout findCenterContainer(Activity activity) {
        View decorView = activity.findViewById(android.R.id.content);
        if (decorView != null && decorView instanceof ViewGroup) {
            return findCenterContainer((ViewGroup) decorView);
        }
        return null;
    }

    // The side menu is looked up, but no center container is ever returned.
    public static RelativeLayout findCenterContainer(ViewGroup viewGroup) {
        findSideMenu(viewGroup);
        return null;
    }
    /**
     * The search is depth-first, in child order. The first SideMenu found at any depth wins, so a
     * match deep inside an earlier child beats a direct child later in the list. The result is
     * null when there is none.
     */
    private static SideMenu findSideMenu(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof SideMenu) {
                return (SideMenu) view;
            } else if (view instanceof ViewGroup) {
                SideMenu sideMenu = findSideMenu((ViewGroup) view);
                if (sideMenu != null) {
                    return sideMenu;
                }
            }
        }
        return null;
    }
}
