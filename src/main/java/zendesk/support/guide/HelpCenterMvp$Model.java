/*
 * Declares the help center's data operations, which answer through a callback rather than a return
 * value.
 */
package zendesk.support.guide;

import c.f.d.f_2;

import java.util.List;

import zendesk.support.SearchArticle;
import zendesk.support.SupportSdkSettings;

public interface HelpCenterMvp$Model {
    void getSettings(f_2<SupportSdkSettings> callback);

    /**
     * Narrows the text query by category, section and label.
     */
    void search(List<Long> categoryIds, List<Long> sectionIds, String query, String[] labelNames, f_2<List<SearchArticle>> callback);
}
