/*
 * Checks the launcher's login screen and a full sign-in, both through AppTestBase helpers:
 * launch() starts the login activity, signInThroughQuestion() gets past the password and the
 * security question, and next() returns the accounts screen that follows.
 */
package com.renverex.mobilebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.virgin.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;

/** The launcher's login screen, and a sign-in that reaches the accounts screen. */
public class StartupAndSignInTest extends AppTestBase {

    @Test
    public void launcherShowsLoginFormAndAdsPager() {
        AuthorizationActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.login_edit_text_for_username));
        assertTrue(activity.findViewById(R.id.login_edit_text_for_password) instanceof EditText);
        // Login, forgot password, register and get card must each be visible, not merely present
        // in the layout.
        for (int id : new int[] {R.id.login_button_for_login, R.id.login_button_for_forgot_password, R.id.register, R.id.get_card}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        ViewPager ads = (ViewPager) activity.findViewById(R.id.view_pager_for_ads);
        assertTrue(ads.getAdapter().getCount() > 0);
        assertTrue(activity.findViewById(R.id.paginator_for_ads) instanceof CirclePageIndicator);
    }

    @Test
    public void signInShowsAccountBalance() {
        AuthorizationActivity login = signInThroughQuestion();
        final BaseMenuActivity menu = next(login, BaseMenuActivity.class);
        // 1,520.75 is the seeded prepaid balance, so it shows only once the accounts answer has
        // arrived; hence the polling wait.
        waitFor(() -> texts(menu.getWindow().getDecorView()).contains("1,520.75"));
    }
}
