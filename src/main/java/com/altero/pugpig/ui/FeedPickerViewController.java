/*
 * Shows the configured feed endpoints as a centred, themed list and makes the tapped one the app's
 * active endpoint. init must run before the view is laid out, because it loads the feeds list that
 * layoutSubviews and the table callbacks read. onCreate creates and adds the views, and
 * viewDidLoad styles them and sets cellHeight. layoutSubviews runs on appear and after each
 * rotation, and sizes and stacks the views from the bottom up. The controller is the delegate and
 * data source of its own TableView, which reuses cells by identifier.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends AppCompatViewController implements TableView.Delegate, TableView.DataSource {
	/**
	 * Base font size for the title and the list; the intro copy uses 80% of it, which is 19.2.
	 */
	private static final float textFontSize = 24.0f;
	/**
	 * Tag that marks the name label inside a feed cell, so a reused cell can find it again.
	 */
	private static final int cellLabelId = 1;
	private ImageView logoImage;
	private ImageView backgroundImage;
	private Label titleLabel;
	private Label introLabel;
	private TableView feedListView;
	
	private ArrayList feeds;
    private AppDelegate appDelegate;
	/**
	 * Row height shared by layout and the table; it stays zero until viewDidLoad sets it.
	 */
	private float cellHeight;
	private RelativeLayout view;

	public FeedPickerViewController() {
		super(R.layout.plainview);
	}

	public void init() {
		PPTheme.currentTheme().setOrientation(this, "Feeds.LockOrientation");	
		setup();
	}

    /**
     * Loads the endpoint list once; row indexes in the table callbacks map straight onto this
     * list.
     */
    private void setup() {
    	PPConfig config = PPConfig.sharedConfig();
    	appDelegate = (AppDelegate)Application.delegate();
        feeds = config.endpoints();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        view = (RelativeLayout)findViewById(R.id.root);	
		PPTheme theme = PPTheme.currentTheme();
		// Every subview is added with the same square frame, and layoutSubviews later sets each
		// real frame.
		final float width = theme.scaleToDisplaySize(1024);
		final float height = theme.scaleToDisplaySize(1024);

		Rect viewFrame = new Rect(0, 0, width, height);
		backgroundImage = new ImageView(getContext());
		PPViewUtils.addSubview(view, backgroundImage, viewFrame, 18);	
		
		// The logo is built only when the theme supplies a feedlogo image; a null logoImage makes
		// layoutSubviews leave no room for it.
		int logoImageID = PPTheme.currentTheme().imageForResourceName("feedlogo");
		if ( logoImageID != 0 ) {
			logoImage = new ImageView(getContext());
			logoImage.setImageResource(logoImageID);			
			logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			PPViewUtils.addSubview(view, logoImage, viewFrame, 18);	
		}
		
		// The intro label exists only for non-empty copy, and a null introLabel drops its height
		// and gap from the layout.
		String introText = PPStringUtils.get(R.string.pugpig_copy_feeds);		
		if ( introText != null && !introText.isEmpty() ) {
			introLabel = new Label(getContext());
			introLabel.setText(introText);
			PPViewUtils.addSubview(view, introLabel, viewFrame, 18);	
		}
				
		titleLabel = new Label(getContext());
		titleLabel.setId(R.id.feedPickerTitleLabel);
		PPViewUtils.addSubview(view, titleLabel, viewFrame, 10);
		
		feedListView = new TableView(getContext());
		feedListView.setId(R.id.feedPickerTableView);
		feedListView.setScrollbarFadingEnabled(false);
		feedListView.setVerticalScrollBarEnabled(false);		
		PPViewUtils.addSubview(view, feedListView, viewFrame, 13);	
	}

	public void viewDidLoad() {
		super.viewDidLoad();
		
		PPTheme theme = PPTheme.currentTheme();
		
		view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));

		if ( introLabel != null ) {
			introLabel.setGravity(Gravity.CENTER);
			int color = theme.colorForKey("Feeds.Copy.TextColor");
			// A missing theme colour is replaced by black.
			introLabel.setTextColor(color == PPTheme.NoColour ? Color.BLACK : color);
			introLabel.setFont(theme.fontForKey("Feeds.Copy.Font", textFontSize*0.8f));
			introLabel.setMaxLines(0);
		}

		titleLabel.setGravity(Gravity.CENTER);
		int color = theme.colorForKey("Feeds.Title.TextColor");
		titleLabel.setTextColor(color == PPTheme.NoColour ? Color.BLACK : color);
		titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", textFontSize));
		titleLabel.setText(PPStringUtils.get(R.string.pugpig_title_feeds));		
		
		feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));
		feedListView.setDelegate(this);
		feedListView.setDataSource(this);

		// Row height comes from measuring "Mj" in the list font with an effectively unbounded
		// size, plus 40% spacing; a 30px text height gives 42px rows.
		Size size = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", textFontSize), new Size(32767, 32767));
		cellHeight = (size.height * 1.4f); 
	}
	
	public void viewWillAppear() {
		super.viewWillAppear();
		// layoutSubviews reads cellHeight, so it must run after viewDidLoad has set it.
		layoutSubviews();
		KGAnalyticsManager.sharedInstance().setScreenFeedPicker();
	}
	
	public void viewWillDisappear() {
		super.viewWillDisappear();
	}
	
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
		// The background is swapped before rotating, using the target orientation, while frames
		// are recomputed only afterwards in didRotateFromInterfaceOrientation.
		setBackground(toInterfaceOrientation);
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
	}

	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
		super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);
		layoutSubviews();
	}

	private void setBackground(int orientation) {
		// Portrait picks the portrait image and any other value the landscape one. A missing
		// image leaves the current one in place.
		int imageID = PPTheme.currentTheme().imageForKey(orientation == Configuration.ORIENTATION_PORTRAIT ? "Feeds.BackgroundImage.Portrait" : "Feeds.BackgroundImage.Landscape");
		if ( imageID != 0 ) {
			backgroundImage.setImageResource(imageID);
		}		
	}

	/**
	 * Stacks the views from the bottom: the list sits one padding above the bottom edge, the title
	 * a gap above the list, and the intro a gap above the title. The logo hangs below the status
	 * bar. When space is tight, the logo shrinks first and is dropped if it would fall below half
	 * its size.
	 */
	private void layoutSubviews() {
		PPTheme theme = PPTheme.currentTheme();
		float padding = theme.scaleToDisplayDensity(PPTheme.isPhone() ? 20 : 40);
		float gap = cellHeight * 0.5f;
		// A theme row limit applies only when there are more feeds than it allows, and then it
		// turns on the scrollbar; otherwise every feed gets a row, so a limit of 0 means no limit.
		int numberOfRows = theme.intForKey("Feeds.List.NumberOfLines", 0);
		int numFeeds = feeds.size();
		boolean scrollingEnabled = false;

		if ( numberOfRows > 0 && numFeeds > numberOfRows ) {
			scrollingEnabled = true;
		}
		else {
			numberOfRows = numFeeds;
		}
			
		Rect viewFrame = PPViewUtils.getViewFrame(view);
		// The list is as wide as the view less both paddings, but never wider than 400
		// density-scaled units.
		float listWidth = Math.min(viewFrame.size.width-padding*2, theme.scaleToDisplayDensity(400));
		float listHeight = numberOfRows * cellHeight;
		
		float logoHeight = logoImage != null ? viewFrame.size.height * 0.5f : 0;
		float logoTop = logoImage != null ? PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height) + gap : 0;
		float introHeight = introLabel != null ? PPStringUtils.stringSizeWithLabel(introLabel.getText(), introLabel, new Size(viewFrame.size.width-padding*2, 32767)).height : 0;
		float titleHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(viewFrame.size.width-padding*2, 32767)).height;
		
		// Check against minimum heights for the logo and the list, and shuffle the available space accordingly
		final float minimumLogoHeight = logoHeight * 0.5f;
		final float minimumListHeight = cellHeight * 2.5f;
		float availableListHeight = minimumListHeight;
		// Height left for the list after padding, title, intro, their gaps and the logo. Example:
		// a view 600 high with padding 40, gap 25, title 30, no intro, logo 300 and logoTop 49
		// gives 600-80-25-30-300-49 = 116.
		float currentListHeight = viewFrame.size.height-padding*2-gap-titleHeight-introHeight-(introHeight > 0 ? gap : 0)-logoHeight-logoTop;
		final float listHeightShortfall = minimumListHeight - currentListHeight;
		// Continuing the example with 50px rows, the minimum is 125 and the shortfall 9, so the
		// logo shrinks to 291 and the list gets 125. Had the logo fallen under 150, it would be
		// removed and the list given the current height plus the logo's whole original height and
		// top offset.
		if ( listHeightShortfall > 0 ) {			
			logoHeight -= listHeightShortfall;
			if ( logoHeight < minimumLogoHeight ) {
				availableListHeight = currentListHeight + (logoHeight + logoTop + listHeightShortfall);
				logoHeight = 0;
				logoTop = 0;
			}
		}
		else {
			availableListHeight = currentListHeight;
		}
		// More rows than fit clips the list to the available height and enables its scrollbar.
		if ( listHeight > availableListHeight ) {			
			listHeight = availableListHeight;
			scrollingEnabled = true;
		}

		PPViewUtils.setViewFrame(backgroundImage, new Rect(0, 0, viewFrame.size.width, viewFrame.size.height));
		// The background is refreshed for the current orientation on every layout, including the
		// first appearance, when no rotation callback has set it yet.
		setBackground(Application.orientation());
		PPViewUtils.setViewFrame(feedListView, new Rect((viewFrame.size.width-listWidth)/2, viewFrame.size.height-padding-listHeight, listWidth, listHeight));
		// The title is placed from the list's frame as just set, so the list must be positioned
		// first, and the intro is placed in turn from the title's frame.
		PPViewUtils.setViewFrame(titleLabel, new Rect(0, PPViewUtils.getViewFrame(feedListView).origin.y-gap-titleHeight, viewFrame.size.width, titleHeight));
		if ( introLabel != null ) {
			PPViewUtils.setViewFrame(introLabel, new Rect(0, PPViewUtils.getViewFrame(titleLabel).origin.y-gap-introHeight, viewFrame.size.width, introHeight));			
		}
		if ( logoImage != null ) {
			PPViewUtils.setViewFrame(logoImage, new Rect(0, logoTop, viewFrame.size.width, logoHeight));	
		}
		feedListView.setVerticalScrollBarEnabled(scrollingEnabled);
	}
	
	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
		return feeds.size();
	}

	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
		// Reused cells already hold a name label, which is found by cellLabelId; the theme colour
		// and font are read only when a cell is first built.
		ViewGroup cell = (ViewGroup)tableView.dequeueReusableCellWithIdentifier("FeedCell");
		Label feedLabel = null;
		if ( cell == null ) {
			PPTheme theme = PPTheme.currentTheme();
			cell = (ViewGroup)tableView.cellWithIdentifier("FeedCell");		
			cell.setBackgroundColor(Color.TRANSPARENT);
			((RelativeLayout)cell).setGravity(Gravity.CENTER); 
			feedLabel = new Label(this);
			feedLabel.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
			feedLabel.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));
			feedLabel.setGravity(Gravity.CENTER);
			feedLabel.setTag(cellLabelId);
			feedLabel.setMaxLines(1);
			feedLabel.setEllipsize(TextUtils.TruncateAt.END);
			cell.addView(feedLabel);
		}
		else {
			feedLabel = (Label)cell.findViewWithTag(cellLabelId);
		}
		// The row index picks the feed dictionary directly, and its "Name" entry is the row text.
		feedLabel.setText((String)((Dictionary)feeds.get(indexPath)).objectForKey("Name"));
		return cell;
	}

	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
	}

	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		// Every row is selectable, because the index is returned unchanged.
		return indexPath;
	}
	
	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		// The feed's "URL" entry is handed to the app delegate to become the active endpoint; the
		// picker changes nothing else itself.
		String url = (String)((Dictionary)(feeds.get(indexPath))).objectForKey("URL");
		appDelegate.resetActiveEndpoint(url);
	}

	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView,
			Integer indexPath) {
		return cellHeight;
	}
	
}
