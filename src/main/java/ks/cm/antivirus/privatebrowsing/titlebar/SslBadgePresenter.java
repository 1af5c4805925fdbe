/*
 * Shows or hides an SSL badge image based on phishing-check results from the shared SafeService,
 * which it subscribes to when constructed. A result with a safe level on an https URL raises the
 * badge to state 1. Any other result hides the badge and resets the level to 0. Between hides the
 * shown state can only rise, so a lower state never replaces a higher one already on screen.
 */
package ks.cm.antivirus.privatebrowsing.titlebar;

import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.armorfly.premium.R;
import com.drarivik.safe.SafeService;

import de.greenrobot.event.EventBus;

/**
 * Controller which listens to changes in SSL status and presents UI accordingly
 */
public class SslBadgePresenter implements SafeService.PhishingUrlListener {
    private final EventBus eventBus;
    private final ImageView badgeView;
    
    public SslBadgePresenter(ImageView badgeView, EventBus eventBus) {
        this.badgeView = badgeView;
        this.eventBus = eventBus;
        
        SafeService.getInstance().addPhishingUrlListener(this);
    }
    
    /**
     * Highest state shown since the last hide, where 0 means no badge.
     */
    private int currentLevel = 0;
    
    public void hideBadge() { 
        currentLevel = 0;
        if(View.GONE != badgeView.getVisibility()) {
            badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPhishingUrlChecked(SafeService.PhishingUrlListener lis, int id, String sUrl, int levelSafe, int options) {
        if (SafeService.isSafeLevel(levelSafe)){
            if (URLUtil.isHttpsUrl(sUrl)) {
                updateBadge(1);
            } else {
                hideBadge();
            }
        } else {
            hideBadge();
        }
    }

    /**
     * Returns true only when state is above currentLevel and is 1 or 3. For example, with level 3
     * showing, updateBadge(1) returns false and the untrusted image stays. A state such as 2 shows
     * nothing and leaves the level unchanged.
     */
    public boolean updateBadge(int state) {
        boolean updated = false;
        if(state > currentLevel) {
            boolean show = true;
            switch (state) {
            
            // untrusted
            case 3:
                badgeView.setImageResource(R.drawable.pb_ssl_untrusted_badge);
                break;
            
            // safe
            case 1:
                badgeView.setImageResource(R.drawable.pb_ssl_safe_badge);
                break;
            
            default:
                show = false;
            }
            
            if (show && View.VISIBLE != badgeView.getVisibility())
                badgeView.setVisibility(View.VISIBLE);
            updated = show;
            if (show)
                currentLevel = state;
        }
        return updated;
    }
}
