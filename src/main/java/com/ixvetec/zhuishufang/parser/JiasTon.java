/*
 * Queries a remote book-search service and a chapter API, then reshapes their JSON replies into
 * the records the reader works with. The search methods convert the query to Simplified Chinese
 * with OpenCC, read the reply's "data" array and build entries whose chapterListUrl is meant for
 * getChapterList. The chapterUrl values that getChapterList returns are then passed to getContent.
 * Both hosts come from system properties and are read once, when the class loads. No mutable state
 * is shared between calls.
 */
package com.ixvetec.zhuishufang.parser;

import com.ixvetec.zhuishufang.ReaderApplication;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class JiasTon {
    /**
     * Base for every chapter-list and chapter URL built below. It is read once at class
     * initialisation, so setting the property later has no effect.
     */
    private static final String API_HOST = System.getProperty("jiaston.api.host", "http://shuapi.jiaston.com");
    /**
     * Base of the search endpoint that all four search methods call.
     */
    private static final String SOU_HOST = System.getProperty("jiaston.sou.host", "https://sou.jiaston.com");


    /**
     * Fetches the first page of raw search results with a plain connection and returns the "data"
     * array exactly as the server sent it: no conversion, no filtering and no reshaping. Any
     * exception inside is printed and swallowed, so the caller gets an empty array rather than an
     * error.
     */
    public static JSONArray searchBook2(String bookName) throws Exception{
        JSONArray jsonArray = new JSONArray();
        HttpsURLConnection urlConnection = null;
        InputStream inStream = null;
        ByteArrayOutputStream outputStream = null;

        try {
            // The key is percent-encoded as UTF-8, so a query with spaces or CJK characters stays
            // a single parameter. Only page 1 is requested.
            URL url = new URL(SOU_HOST + "/search.aspx?key=" + URLEncoder.encode(bookName, "UTF-8") + "&page=1&siteid=app2");
            urlConnection = (HttpsURLConnection) url.openConnection();
            // 设置是否从HttpURLConnection读入，默认情况下是true;
            urlConnection.setDoInput(true);
            // 设置HTTP请求的方法
            urlConnection.setRequestMethod("GET");
            // 设置通用的请求属性
            urlConnection.setRequestProperty("Content-Type",
                    "application/json");
            urlConnection.setRequestProperty("accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");

            // On a non-200 status the error stream is read instead, so an error body goes through
            // the same parsing. If that body lacks a "data" array, parsing throws, and the catch
            // below turns this into an empty result.
            if (urlConnection.getResponseCode() == 200) {
                // The body is decompressed only when the header is exactly "gzip"; any other
                // encoding is read as is.
                if("gzip".equals(urlConnection.getContentEncoding())){
                    inStream = new GZIPInputStream(urlConnection.getInputStream());
                }else{
                    inStream = urlConnection.getInputStream();
                }
            } else {
                if("gzip".equals(urlConnection.getContentEncoding())){
                    inStream = new GZIPInputStream(urlConnection.getErrorStream());
                }else{
                    inStream = urlConnection.getErrorStream();
                }
            }

            // 缓存
            outputStream = new ByteArrayOutputStream();
            // 缓存大小
            byte[] buffer = new byte[1024];
            int len;
            // Copies the body in 1024-byte chunks until read signals end of stream with -1.
            while ((len = inStream.read(buffer)) > -1) {
                outputStream.write(buffer, 0, len);
            }
            // 获取流信息
            String sb = new String(outputStream.toByteArray());
            System.out.println("searchBook2() = " + sb);
            JSONObject jsonObject = new JSONObject(sb);
            // getJSONArray throws when "data" is missing or is not an array. That exception is
            // caught below, so the empty array made above is returned.
            jsonArray = jsonObject.getJSONArray("data");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failure closing one stream does not stop the next
            // one or the disconnect from running.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return jsonArray;
    }

    /**
     * Searches with the author's name as the key, then keeps only entries whose author, after
     * conversion to Simplified, matches that name. Unlike searchBook2, network and JSON errors
     * propagate to the caller.
     */
    public static JSONArray searchBookByAuthor(String authorName) throws Exception {
        String at = ChineseConverter.convert(authorName,ConversionType.T2S,ReaderApplication.getsInstance());

        JSONArray jsonArray = new JSONArray();
        // The reply is JSON, but Jsoup parses it as HTML. doc.text() recovers the JSON text for
        // the parser below.
        Document doc = Jsoup.connect(SOU_HOST + "/search.aspx?key=" + URLEncoder.encode(at, "UTF-8") + "&page=1&siteid=app2")
                .post();
        String resultStr = doc.text();
        JSONObject dataJsonObject = new JSONObject(resultStr);
        JSONArray array = dataJsonObject.getJSONArray("data");
        for(int i =0 ;i<array.length();i++){
            JSONObject book = array.getJSONObject(i);
            // getString throws if any of these fields is missing, which aborts the whole search
            // rather than skipping that one entry.
            String img = book.getString("Img");
            String bookId = book.getString("Id");
            String name = book.getString("Name");
            String author = book.getString("Author");
            String category = book.getString("CName");
            String introduce = book.getString("Desc");
            String lastChapter = book.getString("LastChapter");
            // For example, Id "12345" gives API_HOST + "/book/12345/", the URL that getChapterList
            // expects.
            String chapterListUrl = API_HOST+"/book/" + bookId + "/";
            String updateTime = book.getString("UpdateTime");
            // An entry matches when the trimmed names are equal ignoring case, or when its author
            // starts with the query plus "_". For example, a query of "金庸" keeps "金庸" and "金庸_abc"
            // but drops "金庸新".
            if(at.trim().equalsIgnoreCase(ChineseConverter.convert(author,ConversionType.T2S,ReaderApplication.getsInstance()).trim()) || ChineseConverter.convert(author,ConversionType.T2S,ReaderApplication.getsInstance()).startsWith(at.trim()+"_")) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("category",category);
                jsonObject.put("bookName",name);
                jsonObject.put("lastChapter",lastChapter);
                jsonObject.put("author",author);
                jsonObject.put("lastUpdate", updateTime);
                jsonObject.put("chapterListUrl",chapterListUrl);
                jsonObject.put("img",img);
                jsonObject.put("description",introduce);
                // The prefix tags the book with its source. For example, Id "12345" becomes
                // "web_2_JIASTON_12345".
                jsonObject.put("bookId","web_2_" +"JIASTON"+"_"+bookId);

                jsonArray.put(jsonObject);
                continue;
            }
        }

        return jsonArray;

    }
    /**
     * Same request and record shape as searchBookByAuthor, but every entry in "data" is returned,
     * in server order, with no filtering.
     */
    public static JSONArray searchBook(String bookName) throws Exception {
        String bkName = ChineseConverter.convert(bookName,ConversionType.T2S,ReaderApplication.getsInstance());

        JSONArray jsonArray = new JSONArray();
        Document doc = Jsoup.connect(SOU_HOST + "/search.aspx?key=" + URLEncoder.encode(bkName, "UTF-8") + "&page=1&siteid=app2")
                .post();
        String resultStr = doc.text();
        JSONObject dataJsonObject = new JSONObject(resultStr);
        JSONArray array = dataJsonObject.getJSONArray("data");
        for(int i =0 ;i<array.length();i++){
            JSONObject book = array.getJSONObject(i);
            String img = book.getString("Img");
            String bookId = book.getString("Id");
            String name = book.getString("Name");
            String author = book.getString("Author");
            String category = book.getString("CName");
            String introduce = book.getString("Desc");
            String lastChapter = book.getString("LastChapter");
            String chapterListUrl = API_HOST+"/book/" + bookId + "/";
            String updateTime = book.getString("UpdateTime");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("category",category);
                jsonObject.put("bookName",name);
                jsonObject.put("lastChapter",lastChapter);
                jsonObject.put("author",author);
                jsonObject.put("lastUpdate", updateTime);
                jsonObject.put("chapterListUrl",chapterListUrl);
                jsonObject.put("img",img);
                jsonObject.put("description",introduce);
                jsonObject.put("bookId","web_2_" +"JIASTON"+"_"+bookId);

                jsonArray.put(jsonObject);
                continue;
        }

        return jsonArray;

    }

    /**
     * Returns the first entry whose title and author both match the query after conversion to
     * Simplified. If none match, it returns an empty JSONObject rather than null.
     */
    public static JSONObject searchBook(String bookName, String author) throws Exception {
        String bkName = ChineseConverter.convert(bookName,ConversionType.T2S,ReaderApplication.getsInstance());
        String at = ChineseConverter.convert(author,ConversionType.T2S,ReaderApplication.getsInstance());

        JSONObject resultJson = new JSONObject();
        Document doc = Jsoup.connect(SOU_HOST + "/search.aspx?key=" + URLEncoder.encode(bkName, "UTF-8") + "&page=1&siteid=app2")
                .post();
        String resultStr = doc.text();
        JSONObject dataJsonObject = new JSONObject(resultStr);
        JSONArray array = dataJsonObject.getJSONArray("data");
        for(int i =0 ;i<array.length();i++){
            JSONObject book = array.getJSONObject(i);
            String img = book.getString("Img");
            String bookId = book.getString("Id");
            String name = book.getString("Name");
            String at_each = book.getString("Author");
            String category = book.getString("CName");
            String introduce = book.getString("Desc");
            String lastChapter = book.getString("LastChapter");
            String chapterListUrl = API_HOST+"/book/" + bookId + "/";
            String updateTime = book.getString("UpdateTime");
            // The title must be equal ignoring case, with no trimming. The author rule matches
            // searchBookByAuthor's, except that neither name is trimmed here, so a stray space
            // prevents a match.
            if(bkName.equalsIgnoreCase(ChineseConverter.convert(name,ConversionType.T2S,ReaderApplication.getsInstance())) &&
                    (at.equalsIgnoreCase(ChineseConverter.convert(at_each,ConversionType.T2S,ReaderApplication.getsInstance())) || ChineseConverter.convert(at_each,ConversionType.T2S,ReaderApplication.getsInstance()).startsWith(at+"_"))) {

                // The result object is filled in place and returned at once, so only the first
                // matching entry is ever reported.
                JSONObject jsonObject = resultJson;
                jsonObject.put("category",category);
                jsonObject.put("bookName",name);
                jsonObject.put("lastChapter",lastChapter);
                jsonObject.put("author",at_each);
                jsonObject.put("lastUpdate", updateTime);
                jsonObject.put("chapterListUrl",chapterListUrl);
                jsonObject.put("img",img);
                jsonObject.put("description",introduce);
                jsonObject.put("bookId","web_2_" +"JIASTON"+"_"+bookId);

                return jsonObject;
            }
        }
        return resultJson;
    }

    /**
     * Flattens the grouped chapter list into one array of chapterName/chapterUrl pairs, keeping
     * group order and, within each group, chapter order.
     */
    public static JSONArray getChapterList(String chapterListUrl) throws Exception {
        JSONArray jsonArray = new JSONArray();
        // chapterListUrl is the one built by the search methods. Its "data" holds the book
        // "id" and a "list" of groups, each with its own "list" of chapters.
        Document doc = Jsoup.connect(chapterListUrl).get();
        String resultStr = doc.text();
        JSONObject json = new JSONObject(resultStr);
        JSONObject dataJsonObject = json.getJSONObject("data");
        // The book id is taken from the reply rather than parsed out of chapterListUrl.
        int id = dataJsonObject.getInt("id");
        JSONArray list = dataJsonObject.getJSONArray("list");
        for(int k = 0; k<list.length();k++){
            JSONObject json_v = list.getJSONObject(k);
            JSONArray ilist = json_v.getJSONArray("list");
            for(int j = 0; j<ilist.length();j++){
                if(ilist.getJSONObject(j)!=null){
                    JSONObject json_i = ilist.getJSONObject(j);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("chapterName",json_i.getString("name"));
                    // For example, book id 12345 and chapter id 678 give API_HOST +
                    // "/book/12345/678.html".
                    jsonObject.put("chapterUrl",API_HOST + "/book/" + id + "/" + json_i.getInt("id")+".html");
                    jsonArray.put(jsonObject);
                }
            }
        }
        return jsonArray;

    }


    /**
     * Fetches one chapter built by getChapterList and returns its "data.content" string unchanged.
     * It throws if either key is missing.
     */
    public static String getContent(String chapterUrl) throws Exception {
        Document doc = Jsoup.connect(chapterUrl).get();
        String resultStr = doc.text();
        JSONObject json = new JSONObject(resultStr);
        JSONObject dataJsonObject = json.getJSONObject("data");
        String content = dataJsonObject.getString("content");
        return content;

    }

}
