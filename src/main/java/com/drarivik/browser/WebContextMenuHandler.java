/*
 * Builds and runs the long-press menu for web content. showContextMenu reads the hit-test result
 * stored on the main container and picks a list of string resource ids from three things: the
 * target kind (link, image or image link), whether MultiWindowController reports an incognito tab,
 * and whether the controller's private mode is on. It then shows that list in a SmartListDialog.
 * The item listener maps the chosen resource id to a controller command, a clipboard copy, a
 * message to the tab or an injected ad-block script, and reports usage stats. menuType and
 * targetType are rewritten for each menu and read when an item is picked, so they describe the
 * most recently shown menu.
 */
package com.drarivik.browser;

import android.net.Uri;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.armorfly.premium.R;
import com.drarivik.browser.core.apis.AbstractKWebView;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.stats.AdBlockStats;
import com.drarivik.browser.stats.LongPressStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.smart.widget.SmartListDialog;
import com.drarivik.browser.ui.widget.VibrateHelper;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.privatealbum.utils.FileTypes;

import java.util.HashMap;

import ks.cm.antivirus.privatebrowsing.adblockdb.AdblockScriptLoader;

class WebContextMenuHandler {

    private final MainController mController;
    /**
     * 1 for a link, 2 for an image, 3 for an image link; read by the share item to choose its
     * command.
     */
    private int menuType;
    /**
     * Resource ids in the order the dialog lists them; replaced for every menu shown.
     */
    private Integer[] menuItems;
    /**
     * 0 for a link, 1 for an image or image link; passed as the rule type to the page's
     * addCustomAdBlockRule call.
     */
    private int targetType;

   public WebContextMenuHandler(MainController controller){
        mController = controller;
    }

    // Adds a custom ad-block rule for the touched element to the current page
    private void injectAdBlockRule(String target, int type, int searchTouchY) {
        // Turns the touch point into a page coordinate: with content scrolled by 1200 and a touch
        // at 300, scrollY is 1500.
        int scrollY = mController.getCurrentWebView().getContentScrollY() + searchTouchY;
        // String.valueOf turns a null target into the text "null" before quoting. The loader's
        // custom ad script follows the call in the same javascript: URL.
        mController.getCurrentWebView().loadUrl("javascript:addCustomAdBlockRule(" + toJsStringLiteral(String.valueOf(target)) + "," + type + "," + scrollY + ");" + AdblockScriptLoader.getInstance().addCustomAdScript);
    }

    // Quotes a value as a JavaScript string literal, writing every character other than ASCII letters and digits as a \\uXXXX escape
    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // %04x pads to four lowercase hex digits, which always covers a char since it is
                // at most 0xffff.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('"').toString();
    }

    private boolean isPrivateUrl(String target){

        boolean isPrivate = false;
        // Falls back to the original URL when getUrl returns null; if both are null the result is
        // false.
        String pageUrl = mController.getCurrentWebView().getUrl();
        if(pageUrl == null)
            pageUrl = mController.getCurrentWebView().getOriginalUrl();

            boolean webviewUrlIsImage = false;
            if (pageUrl != null)
               webviewUrlIsImage= FileTypes.isImageName(pageUrl);

            // The result is true when the page URL has an image file name or equals the target
            // exactly. The image menus then leave out the image_viewed entry.
            if(webviewUrlIsImage){// the page itself is an image
                isPrivate = true;

            }else if(pageUrl!=null && target != null && pageUrl.equals(target)){// the target is the page's own url
                isPrivate = true;
            }
        return isPrivate;
    }

    /**
     * This check and the next three return true for every input.
     */
    public boolean shouldCreateMenu(Menu menu){
        return true;
    }

    public boolean shouldHandleMenuItem(MenuItem item){
        return true;
    }

    public boolean shouldPrepareMenu(Menu menu){
        return true;
    }

    public boolean shouldSelectMenuItem(MenuItem item){
        return true;
    }

    /**
     * Shows the long-press menu for the hit-test target of the web view.
     */
    public void showContextMenu(ContextMenu menu, View view,
                                ContextMenu.ContextMenuInfo menuInfo) {

        // The hit-test info must already be stored under this tag when the menu opens. Its type
        // selects the menu, and its extra is the link or image URL that every action uses.
        final AbstractKWebView.HitTestInfo hitTestInfo = (AbstractKWebView.HitTestInfo) mController.getMainContainer().getTag(2146435073);
        final String extra = hitTestInfo.getExtra();
        final int type = hitTestInfo.getType();

        switch (type) {
            case 7: // link
                targetType = 0;
                if(MultiWindowController.isIncognito()){//隐私
                    // Share, and the block entry, appear only for a non-empty link other than
                    // about:blank; otherwise only open and copy are offered.
                    if (extra != null && extra.length() > 0 && !extra.equals("about:blank")) {
                        // custom_block_element appears only when the controller's private mode is
                        // enabled, and in every branch below it is the last entry.
                        if (mController.isPrivateModeEnabled())
                            menuItems = new Integer[]{R.string.contextmenu_open_incognito_newtab, R.string.contextmenu_copy_curlink, R.string.contextmenu_share,R.string.custom_block_element};
                        else
                            menuItems = new Integer[]{R.string.contextmenu_open_incognito_newtab, R.string.contextmenu_copy_curlink, R.string.contextmenu_share};
                    } else
                        menuItems = new Integer[]{R.string.contextmenu_open_incognito_newtab, R.string.contextmenu_copy_curlink};

                }else{//普通
                    if (extra != null && extra.length() > 0 && !extra.equals("about:blank")) {
                        if (mController.isPrivateModeEnabled())
                            menuItems = new Integer[]{R.string.contextmenu_openlink_newtab, R.string.contextmenu_open_in_incognito_tab, R.string.contextmenu_copy_curlink, R.string.contextmenu_share,R.string.custom_block_element};
                        else
                            menuItems = new Integer[]{R.string.contextmenu_openlink_newtab, R.string.contextmenu_open_in_incognito_tab, R.string.contextmenu_copy_curlink, R.string.contextmenu_share};
                    } else
                        menuItems = new Integer[]{R.string.contextmenu_openlink_newtab, R.string.contextmenu_open_in_incognito_tab, R.string.contextmenu_copy_curlink};
                }

                menuType = 1;
                UserBehaviorLogManager.report("hold", "hold_link");
                break;
            case 5: // image
                targetType = 1;
                if(MultiWindowController.isIncognito()){
                    if(mController.isPrivateModeEnabled()){
                        // When isPrivateUrl is false, the list starts with image_viewed, so an
                        // image on an ordinary page gets one more entry than an image page itself.
                        if(isPrivateUrl(extra)){
                            menuItems = new Integer[]{R.string.contextmenu_save_image, R.string.contextmenu_openpic_incognito_newtab,R.string.contextmenu_share,R.string.custom_block_element};
                        }else{
                            menuItems = new Integer[]{R.string.contextmenu_image_viewed,R.string.contextmenu_save_image, R.string.contextmenu_openpic_incognito_newtab, R.string.contextmenu_share,R.string.custom_block_element};
                        }
                    }else{
                        if(isPrivateUrl(extra)){
                            menuItems = new Integer[]{R.string.contextmenu_save_image, R.string.contextmenu_openpic_incognito_newtab,R.string.contextmenu_share};
                        }else{
                            menuItems = new Integer[]{R.string.contextmenu_image_viewed, R.string.contextmenu_save_image, R.string.contextmenu_openpic_incognito_newtab, R.string.contextmenu_share};
                        }
                    }

                }else{
                    // Normal tabs offer both open in a new tab and open in an incognito tab, while
                    // incognito tabs above offer only the incognito variant.
                    if (mController.isPrivateModeEnabled()){
                        if(isPrivateUrl(extra)){
                            menuItems = new Integer[]{R.string.contextmenu_save_image, R.string.contextmenu_open_newtab, R.string.contextmenu_openpic_in_incognito_tab, R.string.contextmenu_share, R.string.custom_block_element};
                        }else{
                            menuItems = new Integer[]{R.string.contextmenu_image_viewed,R.string.contextmenu_save_image, R.string.contextmenu_open_newtab, R.string.contextmenu_openpic_in_incognito_tab, R.string.contextmenu_share, R.string.custom_block_element};
                        }
                    }else{
                        if(isPrivateUrl(extra)){
                            menuItems = new Integer[]{R.string.contextmenu_save_image, R.string.contextmenu_open_newtab, R.string.contextmenu_openpic_in_incognito_tab, R.string.contextmenu_share};
                        }else{
                            menuItems = new Integer[]{R.string.contextmenu_image_viewed,R.string.contextmenu_save_image, R.string.contextmenu_open_newtab, R.string.contextmenu_openpic_in_incognito_tab, R.string.contextmenu_share};
                        }
                    }

                }

                menuType = 2;
                UserBehaviorLogManager.report("hold", "hold_pic");
                break;
            case 8: // image link
                targetType = 1;
                // Image links get save, open, copy link and share. Which open entries appear
                // follows the same incognito and private-mode rules as links.
                if(MultiWindowController.isIncognito()){
                    if(mController.isPrivateModeEnabled()){
                        menuItems = new Integer[]{R.string.contextmenu_save_pic, R.string.contextmenu_openpiclink_incognito_newtab, R.string.contextmenu_copypiclink, R.string.contextmenu_share,R.string.custom_block_element};
                    }else{
                        menuItems = new Integer[]{R.string.contextmenu_save_pic, R.string.contextmenu_openpiclink_incognito_newtab, R.string.contextmenu_copypiclink, R.string.contextmenu_share};
                    }
                }else{
                    if (mController.isPrivateModeEnabled()){
                        menuItems = new Integer[]{R.string.contextmenu_save_pic, R.string.contextmenu_openpiclink_newtab, R.string.contextmenu_open_in_incognito_tab, R.string.contextmenu_copypiclink, R.string.contextmenu_share,R.string.custom_block_element};
                    }else{
                        menuItems = new Integer[]{R.string.contextmenu_save_pic, R.string.contextmenu_openpiclink_newtab, R.string.contextmenu_open_in_incognito_tab, R.string.contextmenu_copypiclink, R.string.contextmenu_share};
                    }

                }
                // Share then asks the page for the link around the image (command 12).
                menuType = 3;
                UserBehaviorLogManager.report("hold", "hold_piclink");
                break;
            // Any other hit type shows no menu and leaves menuType, targetType and menuItems
            // unchanged.
            default:
                return;
        }

        final SmartListDialog smartListDialog = new SmartListDialog(mController.getContext());
        smartListDialog.setItems(menuItems, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view,
                                    int position, long id) {
                smartListDialog.dismiss();
                // Each row carries its resource id under R.id.tag_id, so dispatch goes by id, not
                // by position.
                int resId = (Integer) view.getTag(R.id.tag_id);
                final KWebView tab = mController.getCurrentWebView();
                // With no current web view the choice is ignored; the dialog is already dismissed.
                if (tab == null) {
                    return;
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("_web_view_", tab);
                // Prepared for every choice, it carries what 102, the resource id as arg1 and the
                // web view under _web_view_. Only the items that pass it on use it.
                Message msg = mController.getHandler().obtainMessage(102, resId, 0, map);
                switch (resId) {
                    // Saving an image link and saving an image both send command 14 with the hit
                    // URL; only the stats differ.
                    case R.string.contextmenu_save_pic:
                        LongPressStats.reportLongPress(1, 7);
                        mController.dispatchCommand(14, extra);
                        UserBehaviorLogManager.report("hold", "hold_piclink_save");
                        break;

                    case R.string.contextmenu_view_pic:
                        LongPressStats.reportLongPress(1, 6);
                        mController.dispatchCommand(13, extra);
                        UserBehaviorLogManager.report("hold", "hold_piclink_check");
                        break;

                    case R.string.contextmenu_save_image:
                        LongPressStats.reportLongPress(2, 7);
                        mController.dispatchCommand(14, extra);
                        UserBehaviorLogManager.report("hold", "hold_pic_save");
                        break;
                    // Viewing an image sends command 13 with the image URL.
                    case R.string.contextmenu_image_viewed:
                        LongPressStats.reportLongPress(2, 6);
                        mController.dispatchCommand(13, extra);
                        UserBehaviorLogManager.report("hold", "hold_pic_check");
                        break;
                    case R.string.contextmenu_favorite:
                        mController.dispatchCommand(16);
                        UserBehaviorLogManager.report("hold", "hold_blank_fav");
                        break;
                    case R.string.contextmenu_unfavor:
                        mController.dispatchCommand(17);
                        UserBehaviorLogManager.report("hold", "hold_piclink_check");
                        break;
                    case R.string.contextmenu_blank:
                        mController.dispatchCommand(15);
                        UserBehaviorLogManager.report("hold", "hold_blank_web");
                        break;
                    case R.string.contextmenu_open_newtab:
                    // The regular and incognito-tab image entries share one path; which one is
                    // shown depends on the tab kind, not on the call made.
                    case R.string.contextmenu_openpic_incognito_newtab:
                        LongPressStats.reportLongPress(2, 4);
                        mController.openUrl(extra);
                        UserBehaviorLogManager.report("hold", "hold_pic_back");
                        break;
                    case R.string.contextmenu_openlink_newtab:
                    case R.string.contextmenu_open_incognito_newtab:
                        LongPressStats.reportLongPress(1, 4);
                        mController.openUrl(extra);
                        UserBehaviorLogManager.report("hold", "hold_link_back");
                        break;
                    case R.string.contextmenu_openpiclink_newtab:
                    // Image links are opened by handing the prepared message to the tab, not by
                    // openUrl with extra.
                    case R.string.contextmenu_openpiclink_incognito_newtab:
                        LongPressStats.reportLongPress(1, 4);
                        tab.dispatchMessage(msg);
                        UserBehaviorLogManager.report("hold", "hold_piclink_back");
                        break;
                    // This passes the prepared message as command 20, while the image variant
                    // below passes the image URL as command 22.
                    case R.string.contextmenu_open_in_incognito_tab:
                        LongPressStats.reportLongPress(1, 5);
                        mController.dispatchCommand(20, msg);
                        UserBehaviorLogManager.report("69", "0");
                        break;
                    case R.string.contextmenu_openpic_in_incognito_tab:
                        LongPressStats.reportLongPress(2, 5);
                        mController.dispatchCommand(22, extra);
                        UserBehaviorLogManager.report("69", "0");
                        break;
                    case R.string.contextmenu_share:
                        LongPressStats.reportLongPress(1, 8);
                        // Links and images share command 18 with the URL, and only links log a
                        // share label. An image link has menuType 3 and reaches the final branch.
                        if (menuType == 2){
                            mController.dispatchCommand(18, extra);
                        }else if (menuType == 1){
                            mController.dispatchCommand(18, extra);
                            UserBehaviorLogManager.reportWithLabel("hold", "hold_link_share", "1");
                        }else if (menuType == 0){
                            mController.dispatchCommand(19);
                            UserBehaviorLogManager.reportWithLabel("hold", "hold_blank_share", "1");
                        }else{
                            mController.dispatchCommand(12, msg);
                        }
                        break;

                    // Copying an image link goes through command 11 with the message, while
                    // copying a plain link writes extra straight to the clipboard.
                    case R.string.contextmenu_copypiclink:
                        LongPressStats.reportLongPress(1, 10);
                        mController.dispatchCommand(11, msg, false);
                        UserBehaviorLogManager.report("hold", "hold_piclink_copy");
                        break;
                    case R.string.contextmenu_copy_curlink:
                        LongPressStats.reportLongPress(1, 10);
                        DeviceUtils.copyToClipboard(mController.getContext(), extra);
                        UserBehaviorLogManager.report("hold", "hold_link_copyurl");
                        break;
                    case R.string.custom_block_element:
                        LongPressStats.reportLongPress(1, 9);
                        injectAdBlockRule(extra, targetType, mController.getCurrentWebView().getTouchY());
                        // The stats host is parsed from extra; a value with no authority, such as
                        // a relative path, reports a null host.
                        AdBlockStats.reportAdBlock(AdBlockStats.ACTION_CUSTOM_BLOCK, AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, Uri.parse(extra).getHost());
                        break;
                    default:
                        break;
                }
            }
        });

        // Vibrates for 50 ms before showing, so the feedback happens even if show throws.
        VibrateHelper.vibrate(mController.getContext(), 50L);
        // A RuntimeException from show is printed and swallowed. The open stats below are then
        // skipped, since they follow show in the same try.
        try {
            smartListDialog.show();
            switch (type) {
                case 5:
                    // Plain images report with first argument 2, while links and image links use
                    // 1, matching the item handlers above.
                    LongPressStats.reportLongPress(2, 1);
                    break;
                case 7:
                case 8:
                    LongPressStats.reportLongPress(1, 1);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

}
