/*
 * Runs each JiasTon job once against the local BookSite and prints what it returns, asserting
 * nothing. The first search's first book feeds the rest: its chapterListUrl goes to
 * getChapterList, and that list's first chapterUrl goes to getContent.
 */
package com.ixvetec.zhuishufang.parser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.BookSite;

// The start command: the app runs under Robolectric, the stand-in site starts, and each job is
// called with -Dbook and -Dauthor, as the app's screens would.
@RunWith(RobolectricTestRunner.class)
public class JiasTonExample {
    @Test
    public void run() throws Exception {
        BookSite.start();
        // Without -Dbook or -Dauthor, these defaults are used.
        String book = System.getProperty("book", "龙门"), author = System.getProperty("author", "雲山");
        JSONArray found = JiasTon.searchBook(book);
        System.out.println("searchBook(" + book + ") = " + found.toString(2));
        System.out.println("searchBookByAuthor(" + author + ") = " + JiasTon.searchBookByAuthor(author).toString(2));
        System.out.println("searchBook(" + book + ", " + author + ") = " + JiasTon.searchBook(book, author).toString(2));
        System.out.println("searchBook2 returned " + JiasTon.searchBook2(book).toString(2));
        // With no book found there is no chapter list URL to follow, so the run ends after the
        // searches.
        if (found.length() == 0) return;
        JSONArray chapters = JiasTon.getChapterList(found.getJSONObject(0).getString("chapterListUrl"));
        System.out.println("getChapterList = " + chapters.toString(2));
        System.out.println("getContent = " + JiasTon.getContent(chapters.getJSONObject(0).getString("chapterUrl")));
    }
}
