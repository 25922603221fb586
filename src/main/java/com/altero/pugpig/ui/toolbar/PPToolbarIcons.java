/*
 * Supplies the default toolbar icon set by mapping icon names to a click action, a drawable, a
 * selected-state drawable, a label string and a visibility rule. Each lookup lowercases the name
 * with the default locale and switches on the name constants; names not listed fall to a default
 * of 0 or false. A few clicks and visibility checks call into the application delegate, cast to
 * AppDelegate. Other visibility checks read the shared PPConfig or the purchases manager.
 * Subclasses override individual methods to change any of these answers.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;

import java.util.Locale;
import java.util.Map;

/**
 * Extend this class to provide custom toolbar icons.
 */
public class PPToolbarIcons implements PPToolbarIconsProvider {

    /**
     * Lookups lowercase the incoming name before matching, so each constant must stay all
     * lowercase or its case can never be reached; for example "Home" becomes "home" and matches
     * this one.
     */
    public static final String ICON_BACK = "back";
    public static final String ICON_HOME = "home";
    public static final String ICON_TABLE_OF_CONTENTS = "tableofcontents";
    public static final String ICON_THUMBNAILS = "thumbnails";
    public static final String ICON_SHARE = "share";
    /**
     * Although private, this name still works from outside as the plain string "scrapbook",
     * because every lookup matches on string content.
     */
    private static final String ICON_SCRAPBOOK = "scrapbook";
    public static final String ICON_SCRAPBOOK_TOGGLE = "scrapbooktoggle";
    public static final String ICON_SCRAPBOOK_DIRECT_TOGGLE = "scrapbookdirecttoggle";
    public static final String ICON_SEARCH = "search";
    public static final String ICON_AUDIO_PLAYER = "audio";
    public static final String ICON_AUDIO_ARTICLE = "audioarticle";
    public static final String ICON_GLOBALSEARCH = "globalsearch";
    private static final String ICON_REFRESH = "refresh";
    private static final String ICON_SETTINGS = "settings";
    private static final String ICON_ACCOUNT = "account";
    public static final String ICON_UPDATE = "update";
    public static final String ICON_ARCHIVE = "archive";
    private static final String ICON_EDIT = "edit";
    private static final String ICON_DONE = "done";
    public static final String ICON_NIGHTMODE_TOGGLE = "nightmodetoggle";
    public static final String ICON_TEXTRESIZE = "textresize";
    public static final String ICON_TEXTRESIZE_DYNAMIC = "textresizedynamic";
    public static final String ICON_FILTERS = "filtermenu";
    public static final String ICON_DELETE = "delete";
    public static final String ICON_REORDER = "reorder";

    public static final String SHOW_ALWAYS = "always";
    public static final String SHOW_NEVER = "never";

    /* Toolbar icons provider interface */

    @Override
    public void init(PPToolbar toolbar) {}

    /**
     * Ignores the screen and extras and returns false; a subclass can override it to react to
     * context.
     */
    @Override
    public boolean updateWithContext(String screen, Map extras) {
        return false;
    }

    /**
     * Action IDs are not decided here but passed through to PPToolbarIconsHelper for the same
     * name.
     */
    @Override
    public int iconAction(String name) {
        return PPToolbarIconsHelper.iconAction(name);
    }

    @Override
    public boolean handleClick(String name) {
        // Checking for null first avoids the NullPointerException that toLowerCase would throw.
        if (name == null)
            return false;
        
        // Matching follows the default locale's lowercasing rules, so mixed-case names such as
        // "Settings" match the lowercase constants.
        switch (name.toLowerCase(Locale.getDefault())) {
            case ICON_HOME:
                // Only home, scrapbook, audio, refresh, settings and account reach the delegate,
                // and the delegate call's own result is returned; every other listed name returns
                // false.
                return ((AppDelegate)Application.delegate()).returnToDocumentPicker();
            case ICON_SHARE:
                return false;
            case ICON_BACK:
                return false;
            case ICON_TABLE_OF_CONTENTS:
                return false;
            case ICON_THUMBNAILS:
                return false;
            case ICON_SCRAPBOOK:
                return ((AppDelegate)Application.delegate()).openScrapbook();
            case ICON_SCRAPBOOK_TOGGLE:
                return false;
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return false;
            case ICON_SEARCH:
                return false;
            case ICON_AUDIO_PLAYER:
                return ((AppDelegate)Application.delegate()).openAudioPlayer();
            case ICON_AUDIO_ARTICLE:
                return false;
            case ICON_GLOBALSEARCH:
                return false;
            case ICON_REFRESH:
                return ((AppDelegate)Application.delegate()).updateCurrentDocument();
            case ICON_SETTINGS:
                return ((AppDelegate)Application.delegate()).showSettings();
            case ICON_ACCOUNT:
                return ((AppDelegate)Application.delegate()).showAccount();
            case ICON_UPDATE:
                return false;
            case ICON_ARCHIVE:
                return false;
            case ICON_EDIT:
                return false;
            case ICON_DONE:
                return false;
            case ICON_DELETE:
                return false;
            case ICON_NIGHTMODE_TOGGLE:
                return false;
            case ICON_REORDER:
                return false;
            // Unknown names give false, the same as the listed names that take no action here.
            default:
                return false;
        }
    }

    @Override
    public int iconResourceID(String name) {
        // 0 is the "no drawable" result, used both for null and for unknown names.
        if (name == null)
            return 0;

        switch (name.toLowerCase(Locale.getDefault())) {
            case ICON_HOME:
                return R.drawable.home;
            case ICON_SHARE:
                return R.drawable.share;
            case ICON_BACK:
                return R.drawable.back;
            case ICON_TABLE_OF_CONTENTS:
                return R.drawable.contents;
            case ICON_THUMBNAILS:
                return R.drawable.thumbs;
            case ICON_SCRAPBOOK:
                return R.drawable.scrapbook;
            // Both scrapbook toggles use the same drawable here and the same "saved" drawable in
            // selectedIconResourceID.
            case ICON_SCRAPBOOK_TOGGLE:
                return R.drawable.save;
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return R.drawable.save;
            case ICON_SEARCH:
                return R.drawable.search;
            case ICON_GLOBALSEARCH:
                return R.drawable.globalsearch;
            // The audio player and audio article icons share one drawable but have separate label
            // strings.
            case ICON_AUDIO_PLAYER:
                return R.drawable.audio;
            case ICON_AUDIO_ARTICLE:
                return R.drawable.audio;
            case ICON_REFRESH:
                return R.drawable.refresh;
            case ICON_SETTINGS:
                return R.drawable.settings;
            case ICON_ACCOUNT:
                return R.drawable.account;
            case ICON_UPDATE:
                return R.drawable.download;
            case ICON_ARCHIVE:
                return R.drawable.archive;
            case ICON_EDIT:
                return R.drawable.edit;
            case ICON_DONE:
                return R.drawable.done;
            // Night mode shows the "enable" drawable here and the "disable" drawable when
            // selected.
            case ICON_NIGHTMODE_TOGGLE:
                return R.drawable.nightmodeenable;
            case ICON_TEXTRESIZE:
                return R.drawable.textresize;
            case ICON_TEXTRESIZE_DYNAMIC:
                return R.drawable.textresize;
            case ICON_FILTERS:
                return R.drawable.filters;
            case ICON_DELETE:
                return R.drawable.trash;
            case ICON_REORDER:
                return R.drawable.reorder;
            default:
                return 0;
        }
    }

    /**
     * Only the two scrapbook toggles, edit, night mode and reorder have a selected drawable; every
     * other name, and null, gives 0.
     */
    @Override
    public int selectedIconResourceID(String name) {
        if (name == null)
            return 0;

        switch (name.toLowerCase(Locale.getDefault())) {
            case ICON_SCRAPBOOK_TOGGLE:
                return R.drawable.saved;
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return R.drawable.saved;
            // Edit and reorder both switch to the done drawable when selected.
            case ICON_EDIT:
                return R.drawable.done;
            case ICON_NIGHTMODE_TOGGLE:
                return R.drawable.nightmodedisable;
            case ICON_REORDER:
                return R.drawable.done;
            default:
                return 0;
        }
    }

    @Override
    public int textResourceID(String name) {
        // Null gives 0, the same result as an unknown name.
        if (name == null)
            return 0;

        switch (name.toLowerCase(Locale.getDefault())) {
            case ICON_HOME:
                return R.string.pugpig_toolbar_icon_home;
            case ICON_SHARE:
                return R.string.pugpig_toolbar_icon_share;
            case ICON_BACK:
                return R.string.pugpig_toolbar_icon_back;
            case ICON_TABLE_OF_CONTENTS:
                return R.string.pugpig_toolbar_icon_tableofcontents;
            case ICON_THUMBNAILS:
                return R.string.pugpig_toolbar_icon_thumbnails;
            case ICON_SCRAPBOOK:
                return R.string.pugpig_toolbar_icon_scrapbook;
            case ICON_SCRAPBOOK_TOGGLE:
                return R.string.pugpig_toolbar_icon_scrapbook_item;
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return R.string.pugpig_toolbar_icon_scrapbook_item;
            case ICON_SEARCH:
                return R.string.pugpig_toolbar_icon_search;
            case ICON_GLOBALSEARCH:
                return R.string.pugpig_toolbar_icon_globalsearch;
            case ICON_AUDIO_PLAYER:
                return R.string.pugpig_toolbar_icon_audio;
            case ICON_AUDIO_ARTICLE:
                return R.string.pugpig_toolbar_icon_audio_article;
            case ICON_REFRESH:
                return R.string.pugpig_toolbar_icon_refresh;
            case ICON_SETTINGS:
                return R.string.pugpig_toolbar_icon_settings;
            case ICON_ACCOUNT:
                return R.string.pugpig_toolbar_icon_account;
            case ICON_UPDATE:
                return R.string.pugpig_toolbar_icon_update;
            case ICON_ARCHIVE:
                return R.string.pugpig_toolbar_icon_archive;
            case ICON_EDIT:
                return R.string.pugpig_toolbar_icon_edit;
            case ICON_DONE:
                return R.string.pugpig_toolbar_icon_done;
            case ICON_NIGHTMODE_TOGGLE:
                return R.string.pugpig_toolbar_icon_nightmode;
            case ICON_TEXTRESIZE:
                return R.string.pugpig_toolbar_icon_textresize;
            case ICON_TEXTRESIZE_DYNAMIC:
                return R.string.pugpig_toolbar_icon_textresize_dynamic;
            case ICON_FILTERS:
                return R.string.pugpig_toolbar_icon_filtermenu;
            case ICON_DELETE:
                return R.string.pugpig_toolbar_icon_delete;
            case ICON_REORDER:
                return R.string.pugpig_toolbar_icon_reorder;
            default:
                return 0;
        }
    }

    @Override
    public boolean iconVisible(String name) {
        // Unlike the other lookups, this method has no null guard, so a null name throws
        // NullPointerException from toLowerCase.
        switch (name.toLowerCase(Locale.getDefault())) {
            case ICON_HOME:
                return true;
            case ICON_BACK:
                return true;
            case ICON_TABLE_OF_CONTENTS:
                return true;
            case ICON_THUMBNAILS:
                return true;
            case ICON_SHARE:
                return true;
            case ICON_SCRAPBOOK:
                // The three scrapbook icons are shown only while the delegate has a scrapbook
                // object.
                return ((AppDelegate)Application.delegate()).scrapbook() != null;
            case ICON_SCRAPBOOK_TOGGLE:
                return ((AppDelegate)Application.delegate()).scrapbook() != null;
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return ((AppDelegate)Application.delegate()).scrapbook() != null;
            case ICON_SEARCH:
                // Search visibility follows the enableSearch flag in the shared config.
                return PPConfig.sharedConfig().enableSearch();
            case ICON_GLOBALSEARCH:
                return true;
            case ICON_AUDIO_PLAYER:
                return true;
            case ICON_AUDIO_ARTICLE:
                return true;
            case ICON_REFRESH:
                // Refresh and archive are complementary: refresh shows only when the document
                // picker is disabled, archive only when it is enabled.
                return !PPConfig.sharedConfig().enableDocPicker();
            case ICON_SETTINGS:
                return true;
            case ICON_ACCOUNT:
                // Account is shown if the purchases manager reports either providers or a
                // purchasable subscription.
                PPPurchasesManager manager = PPPurchasesManager.sharedManager();
                return manager.hasPugpigProviders() || manager.canBuySubscription();
            case ICON_UPDATE:
                return true;
            case ICON_ARCHIVE:
                return PPConfig.sharedConfig().enableDocPicker();
            case ICON_EDIT:
                return true;
            case ICON_DONE:
                return true;
            case ICON_NIGHTMODE_TOGGLE:
                // Night mode and both text resize icons are each gated by their own flag in the
                // shared config.
                return PPConfig.sharedConfig().enableNightMode();
            case ICON_TEXTRESIZE:
                return PPConfig.sharedConfig().enableTextResize();
            case ICON_TEXTRESIZE_DYNAMIC:
                return PPConfig.sharedConfig().enableTextResize();
            case ICON_FILTERS:
                return true;
            case ICON_DELETE:
                return true;
            case ICON_REORDER:
                return true;
            default:
                // Any name not listed is hidden.
                return false;
        }
    }
}
