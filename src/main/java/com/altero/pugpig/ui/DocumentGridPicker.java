/*
 * Shows a scrollable grid of document covers inside a FrameLayout, with the first document
 * optionally drawn larger as a hero. A DocumentPickerSource holds the document list and builds one
 * view per document. It calls back into this class, which adds each view to the inner ScrollView,
 * sizes and places it, hides it when it is far from the viewport, and sets the scroll content size
 * once the last document renders. onLayout reruns layoutSubviews whenever the size changes, and
 * each scroll re-renders. Taps either select the document and fire control event 2, or call
 * authoriseAndDownload; with no documents a spinner or a message is shown instead.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DocumentGridPicker extends FrameLayout implements AbstractDocumentPicker, ScrollViewDelegate,
            DocumentPickerSourceDelegate, Control {
    //region Classes
    public enum ScrollDirection {
        /**
         * Chooses the scrolling axis. Vertical stacks rows down a fixed width and Horizontal lays
         * columns across a fixed height; every sizing and placing method branches on it.
         */
        Vertical, Horizontal
    }
    //endregion

    //region Properties

    protected DocumentPickerSource documentPickerSource;

    // Inner scroll container. Every document view is added to it, and its width or height drives
    // the item sizes.
    protected ScrollView scrollView;
    // When true, the first document is laid out by formatHeroView and every later document's grid
    // index shifts down by one.
    protected boolean shouldShowLatestAsHero;
    // Hero extent along the scroll axis. A negative value, as initControl sets, makes onLayout
    // replace it with two thirds of the shorter side.
    protected float heroIssueSize;
    // Used as the number of cells across the non-scrolling axis while the parent is portrait
    // (height at least width); numberOfRowsInLandscape is used otherwise. Both are divisors, so
    // they must be above zero.
    protected int numberOfRowsInPortrait;
    protected int numberOfRowsInLandscape;
    // Cell size from setItemHeightAndWidth, recalculated whenever the first document is refreshed.
    protected float itemWidth;
    protected float itemHeight;
    // Gap between cells, also used as the margin before the first grid row or column.
    protected float gridSpacing;
    // Size at the last layout that ran layoutSubviews; onLayout compares against it to skip passes
    // at an unchanged size.
    protected Size lastLayoutSize;
    protected Document selectedDocument;
    // This flag and the next reserve room under each cover for the label and the download button,
    // in both setItemHeightAndWidth and layoutControlsInView.
    protected boolean shouldShowDocumentName;
    protected boolean shouldShowDownloadButton;
    protected DocumentPickerDelegate delegate;
    // Text shown centered when the list is empty; null or empty text shows nothing.
    protected String blankErrorMessage;
    // The spinner or message box currently shown in place of documents. It is removed before a new
    // one is added, or when the first document view arrives.
    protected View noDocsView;
    protected ScrollDirection scrollDirection;
    // Extra space added to each cell, to the height in vertical mode and the width in horizontal
    // mode.
    protected float issuePadding;
    // Reused by onLayout so each pass compares sizes without allocating.
    private Size scratchSize = new Size(0,0);

    // Holds targets registered through addActionForControlEvents and dispatches control events to
    // them.
    private EventManager eventManager = new EventManager(this);

    //endregion


    //region Construction and Initialisation

    public DocumentGridPicker(Context context) {
        // Every constructor ends in initControl, so the source, the scroll view and the defaults
        // exist before any layout.
        super(context);
        initControl();
    }

    public DocumentGridPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public DocumentGridPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    // region Private methods

    private Size contentSizeThatFits()
    {
        // Grid documents exclude the hero, and the row count rounds up. For example, 8 documents
        // with a hero and 3 per row give 7 cells; 7 / 3 = 2 with remainder 1, so 3 rows.
        int maxItemsInRow = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;

        int totalRows = (documents().size() - (shouldShowLatestAsHero ? 1 : 0)) / maxItemsInRow;
        if ((documents().size() - (shouldShowLatestAsHero ? 1 : 0)) % maxItemsInRow != 0) totalRows ++;

        float hs = shouldShowLatestAsHero ? heroIssueSize : 0;

        Size newSize;

        // Only the scrolling axis grows; the other axis matches the scroll view. In vertical mode,
        // itemHeight 425, spacing 40 and hero 720 give 3 rows of 3 * 465 + 720 + 40 = 2155.
        if (scrollDirection() == ScrollDirection.Vertical)
        {
            newSize = new Size(scrollView.getWidth(), (totalRows * (itemHeight + gridSpacing)) + hs + gridSpacing);
        }
        else
        {
            newSize = new Size((totalRows * (itemWidth + gridSpacing)) + hs + gridSpacing, scrollView.getHeight());
        }

        return newSize;
    }

    // In vertical mode the cover sits on the left with the label and button to its right. In
    // horizontal mode the hero fills a column heroIssueSize wide, with the label and button
    // stacked below the cover.
    private void formatHeroView(View view) {
        Size textSize;
        float textFontSize;
        float buttonFontSize;

        Rect bounds;

        // Subviews are found by tag: 1 is the cover wrapper holding the image at tag 2, 3 is the
        // label, 4 the button, 5 the progress view and 6 the activity indicator. The wrapper and
        // image must exist; the others are null-checked.
        FixedAbsoluteLayout imageWrapper = (FixedAbsoluteLayout)view.findViewWithTag(1);
        ImageView imageView = (ImageView)imageWrapper.findViewWithTag(2);
        Label label = (Label)view.findViewWithTag(3);
        Button button = (Button)view.findViewWithTag(4);
        ProgressView progressView = (ProgressView)view.findViewWithTag(5);
        ActivityIndicatorView activityIndicator = (ActivityIndicatorView)view.findViewWithTag(6);

        // Shown regardless of shouldShowDocumentName and shouldShowDownloadButton, which apply
        // only to grid cells.
        if (label != null) label.setVisibility(VISIBLE);
        if (button != null) button.setVisibility(VISIBLE);

        if (scrollDirection() == ScrollDirection.Vertical) {
            bounds = new Rect(0, 0, scrollView.getWidth(), heroIssueSize());

            int maxItemsInRow = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;
            // Left inset that centers the grid columns, so the hero cover lines up with the first
            // column. Width 1080 with 3 columns of 320 and spacing 40 gives (1080 - 1080 + 40) *
            // 0.5 = 20.
            float ix = ((scrollView.getWidth() - ((itemWidth + gridSpacing) * maxItemsInRow)) + gridSpacing) * .5f;

            float buttonHeight;
            // With heroIssueSize 400 and spacing 40: the cover is 360 tall and 270 wide,
            // availablePadding 36, text height 36, button height max(36, 40) = 40, and font 18.9.
            float itemheight = heroIssueSize - gridSpacing;
            float width = itemheight * 0.75f;

            Rect r = new Rect(ix, gridSpacing, width, itemheight);
            Rect frame = new Rect(0, 0, width, itemheight);
            float availablePadding = itemheight * 0.1f;

            float textHeight = Math.max(availablePadding, 21);
            buttonHeight = Math.max(availablePadding, 40);

            textFontSize = textHeight * 0.525f;

            ViewUtils.setViewFrame(view, bounds);
            ViewUtils.setViewFrame(imageWrapper, r);
            ViewUtils.setViewFrame(imageView, frame);
            ViewUtils.setViewFrame(activityIndicator, frame);

            if (progressView != null) {
                // Progress bar spans the middle 80% of the cover width, 10 high, raised from the
                // bottom by availablePadding.
                frame = new Rect((r.size.width * 0.1f), (r.size.height - 10) - availablePadding, r.size.width * 0.8f, 10);
                ViewUtils.setViewFrame(progressView, frame);
            }

            if (button != null) {
                button.setTextSize(0);
                button.setTypeface(Typeface.DEFAULT_BOLD);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize);
                button.setPadding(0, 0, 0, 0);

                // Button starts just right of the cover, its bottom flush with the cover's bottom,
                // and is half the cover's width.
                Rect buttonFrame = new Rect(r.size.width + gridSpacing + ix, (gridSpacing + r.size.height) - buttonHeight, r.size.width * .5f, buttonHeight);
                ViewUtils.setViewFrame(button, buttonFrame);
            }

            if (label != null) {
                label.setFont(new Font("Helvetica", Typeface.BOLD, textFontSize));

                // Label is measured within the width left beside the cover, less the gap and both
                // side insets, and one text row high.
                textSize = StringUtils.stringSizeWithLabel(label.getText(), label,
                        new Size(bounds.size.width - r.size.width -  gridSpacing - (ix * 2), textHeight));

                r = new Rect(r.size.width + gridSpacing + ix, gridSpacing, textSize.width, textSize.height);
                ViewUtils.setViewFrame(label, r);

            }
        } else {
            bounds = new Rect(0, 0, heroIssueSize(), scrollView.getHeight());
            ViewUtils.setViewFrame(view, bounds);

            float availableSpace = view.getHeight();
            float padding = availableSpace * 0.0125f;

            // Label height is 6% of the height but at least 21; button height is 7.5% but at least
            // 30. Both fonts are 52.5% of the label height.
            float textHeight = Math.max(availableSpace * 0.06f, 21);
            float buttonHeight = Math.max(availableSpace * 0.075f, 30);

            textFontSize = textHeight * 0.525f;
            buttonFontSize = textFontSize;

            // Cover height is what remains after the label, the button and two paddings. With
            // height 800: padding 10, text 48, button 60, so the cover is 800 - 58 - 70 = 672 high
            // and 504 wide.
            availableSpace -= textHeight + padding;
            availableSpace -= buttonHeight + padding;
            float width = availableSpace * 0.75f;

            // If the cover would be wider than the column less two spacings, its width is clamped
            // and its height recomputed at the 1.33 ratio.
            if (width > view.getWidth() - (gridSpacing * 2))
            {
                width = (view.getWidth() - (gridSpacing * 2));
                availableSpace = width * 1.33f;
            }

            Rect r = new Rect((view.getWidth() - width) * .5f, 0, width, availableSpace);
            Rect frame = new Rect(0, 0, r.size.width, availableSpace);

            ViewUtils.setViewFrame(imageWrapper, r);
            ViewUtils.setViewFrame(imageView, frame);
            ViewUtils.setViewFrame(activityIndicator, frame);

            if (progressView != null) {
                Rect progFrame = new Rect((r.size.width * 0.1f), (frame.size.height - 10) - availableSpace * 0.1f, r.size.width * 0.8f, 10);
                ViewUtils.setViewFrame(progressView, progFrame);
            }

            // Label row sits one padding below the cover across the full width; the button row
            // sits one padding below that, centered at 60% width.
            r = new Rect(0, r.origin.y + r.size.height + padding,view.getWidth(), textHeight);

            if (label != null) {
                label.setFont(new Font("Helvetica", Typeface.BOLD, textFontSize));
                ViewUtils.setViewFrame(label, r);
            }

            r = new Rect(view.getWidth() * 0.2f, r.origin.y + r.size.height + padding, view.getWidth() * 0.6f, buttonHeight);

            if (button != null) {
                button.setTextSize(0);
                button.setTypeface(Typeface.DEFAULT_BOLD);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
                button.setPadding(0, 0, 0, 0);

                ViewUtils.setViewFrame(button, r);
            }
        }

        view.measure((int)bounds.size.width, (int)bounds.size.height);
    }

    // A square parent counts as portrait. The view must be attached to a parent View.
    private boolean isPortrait()
    {
        return ((View)getParent()).getHeight() >= ((View)getParent()).getWidth();
    }

    // Lays out a grid cell whose frame placeView has already set: cover on top, then label and
    // button as the flags allow. Unlike formatHeroView, it uses the label and button without null
    // checks, so both must exist.
    private void layoutControlsInView(View view) {
        float textFontSize;
        float buttonFontSize;

        Rect r;

        FixedAbsoluteLayout imageWrapper = (FixedAbsoluteLayout)view.findViewWithTag(1);
        ImageView imageView = (ImageView)imageWrapper.findViewWithTag(2);
        Label label = (Label)view.findViewWithTag(3);
        Button button = (Button)view.findViewWithTag(4);
        ProgressView progressView = (ProgressView)view.findViewWithTag(5);
        ActivityIndicatorView activityIndicator = (ActivityIndicatorView)view.findViewWithTag(6);

        float availableSpace = view.getHeight();

        if (scrollDirection() == ScrollDirection.Vertical) {
            // In vertical mode issuePadding was added to itemHeight, so it is taken off before
            // sizing. In horizontal mode it went to itemWidth, and the cover width is derived from
            // height alone.
            availableSpace -= issuePadding;
        }

        float padding = availableSpace * 0.0125f;

        float textHeight = Math.max(availableSpace * 0.06f, 21);
        float buttonHeight = Math.max(availableSpace * 0.075f, 30);

        textFontSize = textHeight * 0.525f;
        buttonFontSize = textFontSize;

        if (shouldShowDocumentName) availableSpace -= textHeight + padding;
        if (shouldShowDownloadButton) {
            // Button gap is one padding after a label and two when the label is hidden, matching
            // setItemHeightAndWidth. Height 600 with both shown gives padding 7.5, text 36 and
            // button 45, so the cover is 600 - 43.5 - 52.5 = 504 high and 378 wide.
            availableSpace -= buttonHeight + (shouldShowDocumentName ? padding : padding * 2);
        }

        float width = availableSpace * 0.75f;
        r = new Rect((view.getWidth() - width) * .5f, 0, width, availableSpace);

        ViewUtils.setViewFrame(imageWrapper, r);
        // Image and indicator are placed in the wrapper's own coordinates, at its origin.
        r = new Rect(0,0, r.size.width, r.size.height);
        ViewUtils.setViewFrame(imageView, r);
        ViewUtils.setViewFrame(activityIndicator, r);

        if (progressView != null) {
            Rect progFrame = new Rect((r.size.width * 0.1f), (r.size.height - 10) - availableSpace * 0.1f, r.size.width * 0.8f, 10);
            ViewUtils.setViewFrame(progressView, progFrame);
        }

        // Vertical position below the image, advanced past the label when it is shown
        float y = availableSpace;

        // Visibility is reset on every layout, so changing the flags takes effect the next time
        // each cell is laid out.
        label.setVisibility(shouldShowDocumentName ? VISIBLE : GONE);

        if (shouldShowDocumentName) {
            y += padding;
            r = new Rect(0, y, view.getWidth(), textHeight);
            y += textHeight;
            label.setFont(new Font("Helvetica", Typeface.BOLD, textFontSize));
            ViewUtils.setViewFrame(label, r);
        }

        button.setVisibility(shouldShowDownloadButton ? VISIBLE : GONE);
        if (shouldShowDownloadButton) {
            r = new Rect(view.getWidth() * 0.2f, y + (shouldShowDocumentName ? padding : padding * 2f), view.getWidth() * 0.6f, buttonHeight);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setTextSize(0);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
            button.setPadding(0, 0, 0, 0);
            ViewUtils.setViewFrame(button, r);
        }

        view.measure(view.getWidth(), view.getHeight());
    }

    // index is the position among grid cells; the caller has already excluded the hero.
    private void placeView(View view, int index) {
        Rect r;

        int maxItemsInRow = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;
        // In vertical mode index / n is the row and index % n the column; horizontal mode swaps
        // them. With n = 3, index 4 is row 1, column 1.
        int y = index / maxItemsInRow;

        float offset = shouldShowLatestAsHero() ? heroIssueSize() : 0;
        if (scrollDirection() == ScrollDirection.Vertical)
        {
            int x = index % maxItemsInRow;
            float ix = ((scrollView.getWidth() - ((itemWidth + gridSpacing) * maxItemsInRow)) + gridSpacing) / 2;

            // Rows start after the hero plus one gridSpacing; columns start at the centering inset
            // ix.
            r = new Rect(ix + (x * (itemWidth + gridSpacing)), offset  + (y * (itemHeight + gridSpacing)) + gridSpacing, itemWidth, itemHeight);
        }
        else
            r = new Rect(offset  + (y * (itemWidth + gridSpacing)) + gridSpacing, (index % maxItemsInRow) * (itemHeight + gridSpacing), itemWidth, itemHeight);

        // Set before layoutControlsInView, which sizes the subviews from this view's dimensions.
        ViewUtils.setViewFrame(view, r);
        layoutControlsInView(view);
    }

    // Only renders. Unlike layoutSubviews, it does not call refreshDocuments. A null list counts
    // as empty and shows the placeholder.
    private void refresh() {
        int documentCount = (documents() != null ? documents().size() : 0);
        if (documentCount != 0) {
            documentPickerSource.renderDocuments();
        } else {
            refreshNoDocuments();
        }
    }

    private void refreshNoDocuments() {
        // Any earlier placeholder is detached first, so at most one is shown.
        if (noDocsView != null) {
            ((ViewGroup)noDocsView.getParent()).removeView(noDocsView);
            setNoDocsView(null);
        }

        // A null list shows a spinner covering the whole view. The computed origin is zero because
        // the frame equals the view's size.
        if (documents() == null) {
            ActivityIndicatorView bigSpinner = new ActivityIndicatorView(getContext());
            Rect frame = new Rect();

            frame.size = new Size(getWidth(), getHeight());
            frame.origin.x = ((getWidth() - frame.size.width) / 2);
            frame.origin.y = ((getHeight() - frame.size.height) / 2);
            bigSpinner.setStyleForColor(ViewUtils.getBackgroundColor(this));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)frame.size.width, (int)frame.size.height, Gravity.CENTER);
            this.addView(bigSpinner, layoutParams);
            setNoDocsView(bigSpinner);
        }

        // An empty, non-null list shows blankErrorMessage instead, in a translucent rounded box
        // centered in the view.
        if (documents() != null && blankErrorMessage != null && blankErrorMessage.length() > 0) {
            float minDimension = this.getHeight();
            float maxWidth = this.getWidth() * 0.8f;
            // Text width is capped at 80% of the width, or at 80% of the height when the height is
            // smaller: 1080 by 600 gives 480.
            if (minDimension < maxWidth) maxWidth = minDimension * 0.8f;
            // 14 density-scaled pixels serve as both the font size and the box margin. At density
            // 2 that is 28, and the box is the text size plus 56 each way.
            float padding = 14 * ViewUtils.screenDensity();
            int shadeOfGray = Color.argb(63,0,0,0);

            Font font = new Font("Helvetica", Typeface.BOLD, padding);

            Size textSize = StringUtils.stringSizeWithFont(blankErrorMessage, font, new Size(maxWidth, minDimension));

            Rect textFrame = new Rect();
            textFrame.size.width = textSize.width + (2*padding);
            textFrame.size.height = textSize.height + (2*padding);
            textFrame.origin.x = ((getWidth() - textFrame.size.width) / 2);
            textFrame.origin.y = ((getHeight() - textFrame.size.height) / 2);

            FrameLayout labelWrapper = new FrameLayout(getContext());
            labelWrapper.setLayoutParams(new LayoutParams((int)textFrame.size.width, (int)textFrame.size.height, Gravity.CENTER));
            addView(labelWrapper);
            labelWrapper.setBackgroundColor(shadeOfGray);
            ViewUtils.setCornerRadius(labelWrapper, padding / 2);

            Label label = new Label(getContext());
            labelWrapper.addView(label, new FrameLayout.LayoutParams((int)textSize.width, (int)textSize.height, Gravity.CENTER));
            label.setText(blankErrorMessage);
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setTextColor(Color.WHITE);
            label.setShadowLayer(1, 1, 1, Color.DKGRAY);
            label.setGravity(Gravity.CENTER);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setMaxLines(10);
            label.setFont(font);

            setNoDocsView(labelWrapper);
        }
    }

    // Derives the cell size from the scroll view's cross-axis extent and the count per row for the
    // current orientation.
    private void setItemHeightAndWidth() {
        int maxItems = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;

        if (scrollDirection() == ScrollDirection.Vertical) {
            // getWidth() / maxItems divides ints, so the result is floored before spacing is taken
            // off. For example, 1080 / 3 = 360, less 40 gives 320 wide and 425.6 tall before the
            // label and button rows.
            itemWidth = (scrollView.getWidth() / maxItems) - gridSpacing;
            itemHeight = itemWidth * 1.33f;

            float padding = itemHeight * .0125f;

            float textHeight = Math.max(itemHeight * .06f, 21);
            float buttonHeight = Math.max(itemHeight * .075f, 30);

            // Adds the label and button rows using the same 6%, 7.5% and 1.25% rules as
            // layoutControlsInView, here based on the bare cover height, then adds issuePadding.
            if (shouldShowDocumentName) itemHeight += textHeight + padding;
            if (shouldShowDownloadButton)
                itemHeight += buttonHeight + ((shouldShowDocumentName ? padding * 1f : padding * 2f));

            itemHeight +=  issuePadding;
        } else {
            // Horizontal cells split the scroll height; the width is three quarters of the height
            // plus issuePadding.
            itemHeight = (scrollView.getHeight() / maxItems) - gridSpacing;
            itemWidth = (itemHeight * 0.75f) + issuePadding;
        }
    }

    // The viewport rectangle is inset by minus twice its width and height. The view's frame, built
    // as left, top, width and height, is shifted by the scroll offset into viewport coordinates
    // before the overlap test.
    private boolean shouldShowView(View view) {
        Rect displayRect = new Rect(0,0, getWidth(), getHeight());
        displayRect = Rect.inset(displayRect, displayRect.size.width * -2.f, displayRect.size.height * -2.f);

        Rect viewRect = new Rect(view.getLeft(), view .getTop(), view.getWidth(), view.getHeight());
        viewRect.origin.x -= scrollView.contentOffset().x;
        viewRect.origin.y -= scrollView.contentOffset().y;

        return displayRect.intersects(viewRect);
    }//endregion

    @Override
    public void addActionForControlEvents(Object target, String selectorName, int controlEvents) {
        eventManager.addActionForControlEvents(target, selectorName, controlEvents);
    }

    public String blankErrorMessage() {
        return blankErrorMessage;
    }

    public DocumentPickerDelegate delegate() {
        return delegate;
    }

    // itemSelected uses this lookup to map a tapped cover wrapper or button to its document.
    public Document documentForView(View view) {
        return documentPickerSource.documentForView(view);
    }

    DocumentPickerSource documentPickerSource() {
        return documentPickerSource;
    }

    //region DocumentPickerSourceDelegate
    @Override
    public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource documentPickerSource, Document document, View view) {
        // A first document view replaces any spinner or message.
        if (noDocsView != null) {
            ((ViewGroup)noDocsView.getParent()).removeView(noDocsView);
            setNoDocsView(null);
        }
        scrollView().addView(view);

        final FixedAbsoluteLayout imageWrapper = (FixedAbsoluteLayout)view.findViewWithTag(1);
        final Button button = (Button)view.findViewWithTag(4);

        // Cover and button share one handler; itemSelected tells them apart by the clicked view's
        // tag.
        imageWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                itemSelected(view);
            }
        });

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                itemSelected(view);
            }
        });

        if (delegate != null ) {
            delegate.documentPickerDidAddControlsForDocument(this, document, view);
        }

    }

    @Override
    public void documentPickerSourceDidRefreshDocument(DocumentPickerSource documentPickerSource, Document document, View view) {
        // Item size is recalculated when index 0 is refreshed, before that view is placed; later
        // documents reuse the size.
        int index = documents().indexOf(document);
        if (index == 0) {
            setItemHeightAndWidth();

            if (shouldShowLatestAsHero) {
                formatHeroView(view);
            } else {
                placeView(view, index);
            }
        } else {
            // With a hero, the grid index is one less than the list index, so document 4 becomes
            // cell 3.
            if (shouldShowLatestAsHero) index--;
            placeView(view, index);
        }

        if (delegate != null) {
            delegate.documentPickerDidRefreshDocument(this, document, view);
        }
    }

    @Override
    public void documentPickerSourceDidRemoveDocument(DocumentPickerSource documentPickerSource, Document document, View view) {
            // The delegate may return false to keep the view attached; click listeners are cleared
            // either way.
            boolean allowRemove = delegate != null ? delegate.documentPickerDidRemoveDocument(this, document, view) : true;

            if (allowRemove) ((ViewGroup) view.getParent()).removeView(view);

            final FixedAbsoluteLayout imageWrapper = (FixedAbsoluteLayout)view.findViewWithTag(1);
            final Button button = (Button)view.findViewWithTag(4);

            imageWrapper.setOnClickListener(null);
            button.setOnClickListener(null);
    }

    @Override
    public void documentPickerSourceWillRenderDocument(DocumentPickerSource documentPickerSource, Document document, View view) {
        int index = documents().indexOf(document);

        // Views away from the expanded viewport are set GONE; scrollViewDidScroll re-renders, so
        // they return as the user scrolls.
        view.setVisibility(shouldShowView(view) ? VISIBLE : GONE);

        if (delegate != null) {
            delegate.documentPickerWillRenderDocument(this, document, view, 0);
        }

        // Once the last document renders, the scroll content size is recomputed for the whole
        // list.
        if (index == documents().size() - 1) {
            scrollView.setContentSize(contentSizeThatFits());
        }
    }

    @Override
    public ArrayList documents() {
        return documentPickerSource.documents();
    }

    float gridSpacing() {
        return gridSpacing;
    }

    public float heroIssueSize() {
        return heroIssueSize;
    }

    void initControl() {
        // In layout-preview edit mode, the application is initialised before anything else.
        if (isInEditMode()) Application.initialiseInEditModeForView(this);
        // This view becomes the source's delegate and receives the add, refresh, remove and render
        // callbacks.
        setDocumentPickerSource((DocumentPickerSource) new DocumentPickerSource().init());
        documentPickerSource.setDelegate(this);
        documentPickerSource.setContext(getContext());

        setScrollView(new ScrollView(getContext()));
        ViewUtils.addSubview(this, scrollView(), new Rect(0,0,getWidth(),getHeight()), 18);
        scrollView().setBackgroundColor(Color.TRANSPARENT);
        scrollView().setHorizontalScrollBarEnabled(false);
        scrollView().setVerticalScrollBarEnabled(false);
        scrollView().setDelegate(this);

        // Records the size at construction, so the first layout at a different size runs
        // layoutSubviews.
        lastLayoutSize = new Size(getWidth(), getHeight());

        setShouldShowLatestAsHero(true);
        // -1 marks the hero size as not yet set; onLayout fills it in from the measured size.
        setHeroIssueSize(-1);
        setNumberOfRowsInPortrait(3);
        setNumberOfRowsInLandscape(4);
        setScrollDirection(ScrollDirection.Vertical);
        setGridSpacing(40);
    }

    public float issuePadding() {
        return issuePadding;
    }

    float itemHeight() {
        return itemHeight;
    }

    // sender is the clicked cover wrapper or button. A button tap counts as one only while the
    // network is reachable; offline button taps are handled like cover taps.
    void itemSelected(Object sender) {
        Document document = documentPickerSource.documentForView((View)sender);
        if (document != null) {
            boolean isReachable = NetworkReachability.isNetworkReachable();

            // Tag 4 marks the download button
            primaryDocumentActionFor(document, isReachable && ((Number) ((View)sender).getTag()).intValue() == 4);
        }
    }

    float itemWidth() {
        return itemWidth;
    }

    public void layoutSubviews() {
        // Asks the source to refresh, then render, its documents, or shows the placeholder when
        // there are none.
        int documentCount = documents() != null ? documents().size() : 0;
        if (documentCount != 0) {
            documentPickerSource.refreshDocuments();
            documentPickerSource.renderDocuments();
        } else {
            refreshNoDocuments();
        }
    }

    View noDocsView() {
        return noDocsView;
    }

    public int numberOfRowsInLandscape() {
        return numberOfRowsInLandscape;
    }

    public int numberOfRowsInPortrait() {
        return numberOfRowsInPortrait;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs layoutSubviews only when the size differs from the last one handled, so passes at
        // an unchanged size do no work.
        scratchSize.width = getWidth();
        scratchSize.height = getHeight();

        if (!lastLayoutSize.equals(scratchSize)) {
            // Default hero size is two thirds of the shorter side: 1080 by 1920 gives 720.
            if (heroIssueSize < 0){
                heroIssueSize = Math.min(scratchSize.width, scratchSize.height) * 0.6667f;
            }
            layoutSubviews();
            lastLayoutSize.width = scratchSize.width;
            lastLayoutSize.height = scratchSize.height;
        }
    }

    // isTap is true only for a reachable download-button tap. checkCacheStatus runs before state()
    // is read twice below.
    void primaryDocumentActionFor(Document document, boolean isTap) {
        document.checkCacheStatus();
        boolean isDownloaded = document.state() == Document.StateDownloaded;

        // A downloading document is opened unless the action came from the download button
        boolean openBook = (isTap || document.state() != Document.StateDownloading) ? isDownloaded : true;

        // Documents that are not opened go to authoriseAndDownload instead. With isTap false, any
        // state but downloading opens whatever isDownloaded says.
        if (openBook) {
            setSelectedDocument(document);
            // Fires control event 2 to targets registered through addActionForControlEvents, after
            // selectedDocument is set so they can read it.
            sendActionsForControlEvents(2);
        } else {
            document.authoriseAndDownload();
        }

    }

    @Override
    public void removeActionForControlEvents(Object target, String selectorName, int controlEvents) {
        eventManager.removeActionForControlEvents(target, selectorName, controlEvents);
    }

    public ScrollDirection scrollDirection() {
        return scrollDirection;
    }

    ScrollView scrollView() {
        return scrollView;
    }

    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
        // Each scroll re-renders, so shouldShowView is checked again against the new offset.
        documentPickerSource.renderDocuments();
    }

    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {

    }

    public Document selectedDocument() {
        return selectedDocument;
    }

    // Sends any event with a chosen sender, where sendActionsForControlEvents always passes this
    // picker.
    public void sendActionsForControlEvent(int event, Object sender) {
        eventManager.sendActionsForControlEvents(event, sender);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        eventManager.sendActionsForControlEvents(controlEvents, this);
    }

    public void setBlankErrorMessage(String blankErrorMessage) {
        this.blankErrorMessage = blankErrorMessage;
    }

    public void setDelegate(DocumentPickerDelegate delegate) {
        this.delegate = delegate;
    }

    void setDocumentPickerSource(DocumentPickerSource documentPickerSource) {
        this.documentPickerSource = documentPickerSource;
    }

    @Override
    public void setDocuments(ArrayList documents) {
        // Replacing the list re-renders it, or shows a spinner for null and a message for an empty
        // list.
        documentPickerSource.setDocuments(documents);
        refresh();
    }

    void setGridSpacing(float gridSpacing) {
        this.gridSpacing = gridSpacing;
    }

    // A negative value is replaced in onLayout, but only on a pass where the size changed.
    public void setHeroIssueSize(float heroIssueSize) {
        this.heroIssueSize = heroIssueSize;
    }

    public void setIssuePadding(float issuePadding) { this.issuePadding = issuePadding; }

    void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }

    void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    void setNoDocsView(View noDocsView) {
        this.noDocsView = noDocsView;
    }

    public void setNumberOfRowsInLandscape(int numberOfRowsInLandscape)
    {
        this.numberOfRowsInLandscape = numberOfRowsInLandscape;
    }

    public void setNumberOfRowsInPortrait(int numberOfRowsInPortrait) {
        this.numberOfRowsInPortrait = numberOfRowsInPortrait;
    }

    public void setScrollDirection(ScrollDirection scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setSelectedDocument(Document selectedDocument) {
        this.selectedDocument = selectedDocument;
    }

    public void setShouldShowDocumentName(boolean shouldShowDocumentName) {
        // Only a real change with documents present triggers refresh, which re-renders without
        // calling refreshDocuments.
        if (this.shouldShowDocumentName != shouldShowDocumentName) {
            this.shouldShowDocumentName = shouldShowDocumentName;

            // If we change the button/text state for the view and we already have documents then reset the view
            if (documents() != null && documents().size() != 0) {
                refresh();
            }
        }
    }

    public void setShouldShowDownloadButton(boolean shouldShowDownloadButton) {
        // Same rule as setShouldShowDocumentName: a refresh happens only on a change and only when
        // documents exist.
        if (this.shouldShowDownloadButton != shouldShowDownloadButton) {
            this.shouldShowDownloadButton = shouldShowDownloadButton;

            // If we change the button/text state for the view and we already have documents then reset the view
            if (documents() != null && documents().size() != 0) {
                refresh();
            }
        }
    }

    // Only stores the flag. It takes effect the next time the first document is refreshed, and no
    // relayout is started here.
    public void setShouldShowLatestAsHero(boolean shouldShowLatestAsHero) {
        this.shouldShowLatestAsHero = shouldShowLatestAsHero;
    }

    public boolean shouldShowDocumentName() {
        return shouldShowDocumentName;
    }

    public boolean shouldShowDownloadButton() {
        return shouldShowDownloadButton;
    }

    public boolean shouldShowLatestAsHero() {
        return shouldShowLatestAsHero;
    }

    //endregion

}
