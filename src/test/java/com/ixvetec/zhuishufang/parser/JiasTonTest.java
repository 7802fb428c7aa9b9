/*
 * Checks JiasTon's parsing against the local BookSite, whose replies come from stubs/catalog.json.
 * The site is started before every test but binds its ports only once per JVM. API is read from
 * the jiaston.api.host setting the site also listens on, so expected URLs follow the configured
 * port.
 */
package com.ixvetec.zhuishufang.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.jsoup.HttpStatusException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.BookSite;

@RunWith(RobolectricTestRunner.class)
public class JiasTonTest {
    private static final String API = System.getProperty("jiaston.api.host");

    @Before
    public void startSite() throws Exception {
        BookSite.start();
    }

    /**
     * Joins one field of every object with a ';' after each, so order and count are checked in one
     * compare: books A and B give "A;B;".
     */
    private static String field(JSONArray list, String name) throws Exception {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < list.length(); i++) values.append(list.getJSONObject(i).getString(name)).append(';');
        return values.toString();
    }

    @Test
    public void searchByNameConvertsTraditionalInput() throws Exception {
        // The site matches by plain substring, so finding the simplified names from traditional 龍門
        // shows the query is converted before it is sent.
        JSONArray books = JiasTon.searchBook("龍門");
        assertEquals("龙门外传;龙门;", field(books, "bookName"));
        assertEquals("web_2_JIASTON_1;web_2_JIASTON_2;", field(books, "bookId"));
        assertEquals(API + "/book/2/", books.getJSONObject(1).getString("chapterListUrl"));
        assertEquals("第三章 归来", books.getJSONObject(1).getString("lastChapter"));
    }

    @Test
    public void searchByAuthorKeepsAuthorAndUnderscoreVariants() throws Exception {
        assertEquals("云山_2;云山;", field(JiasTon.searchBookByAuthor("雲山"), "author"));
    }

    @Test
    public void findOneBookNeedsNameAndAuthor() throws Exception {
        // Both books contain 龙门 in their names and the exact match is returned, so a name
        // substring alone does not pick the book.
        assertEquals("web_2_JIASTON_2", JiasTon.searchBook("龙门", "云山").getString("bookId"));
        assertEquals("web_2_JIASTON_1", JiasTon.searchBook("龙门外传", "云山").getString("bookId"));
        assertEquals("{}", JiasTon.searchBook("龙门", "雪山").toString());
    }

    @Test
    public void searchBook2LogsAndReturnsTheReplyData() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // searchBook2 prints to System.out, so the stream is swapped for a buffer and restored in
        // finally even when the assert fails.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            assertEquals("龙门外传;龙门;", field(JiasTon.searchBook2("龙门"), "Name"));
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString("UTF-8").startsWith("searchBook2() = {\"status\":1,\"data\":[{"));
    }

    @Test
    public void chapterListHasEveryChapterOfEveryGroup() throws Exception {
        JSONArray one = JiasTon.getChapterList(API + "/book/1/");
        assertEquals("第一章 山门;第二章 下山;", field(one, "chapterName"));
        assertEquals(API + "/book/1/11.html;" + API + "/book/1/12.html;", field(one, "chapterUrl"));
        assertEquals("第一章 出关;第二章 入城;第三章 归来;", field(JiasTon.getChapterList(API + "/book/2/"), "chapterName"));
    }

    @Test
    public void contentKeepsLineBreaksAndUnknownChapterThrows() throws Exception {
        assertEquals("三年后他回来了。\n龙门依旧。", JiasTon.getContent(API + "/book/2/23.html"));
        // The site answers 404 for an unknown chapter id, and getContent passes jsoup's
        // HttpStatusException up instead of returning text.
        assertThrows(HttpStatusException.class, () -> JiasTon.getContent(API + "/book/2/99.html"));
    }
}
