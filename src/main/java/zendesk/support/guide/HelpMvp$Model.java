/*
 * Declares how help content is loaded, with each result passed to a callback rather than returned.
 */
package zendesk.support.guide;

import c.f.d.f_2;

import java.util.List;

import zendesk.support.ArticleItem;
import zendesk.support.HelpItem;
import zendesk.support.SectionItem;

public interface HelpMvp$Model {
    void getArticles(List<Long> categoryIds, List<Long> sectionIds, String[] labelNames, f_2<List<HelpItem>> callback);

    /**
     * Loads the articles of one given section, filtered by labels.
     */
    void getArticlesForSection(SectionItem sectionItem, String[] labelNames, f_2<List<ArticleItem>> callback);
}
