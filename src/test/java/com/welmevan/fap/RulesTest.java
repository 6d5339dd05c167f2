/*
 * Checks the JSON parsers in FAPJSONParser and the user state kept by AppController and
 * MyPreferences. Fixtures are written with single quotes, which json turns into double quotes
 * before parsing. The parser tests show that a list stops at its first bad entry and that missing
 * or null values become defaults. The preference tests show a user surviving a round trip through
 * storage, being cleared, and being merged or overwritten by updateUserInfo.
 */
package com.welmevan.fap;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmevan.fap.application.AppController;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.model.HomeInfo;
import com.welmevan.fap.model.Match;
import com.welmevan.fap.model.News;
import com.welmevan.fap.model.Notification;
import com.welmevan.fap.model.Team;
import com.welmevan.fap.model.User;
import com.welmevan.fap.utils.FAPJSONParser;
import com.welmevan.fap.utils.MyPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RulesTest extends AppTestBase {

    private static JSONArray json(String text) {
        try {
            // Every single quote becomes a double quote, so a fixture cannot hold an apostrophe
            // inside a value. A parse failure is rethrown as AssertionError, so tests need no
            // throws clause.
            return new JSONArray(text.replace('\'', '"'));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String news(String nid, String title) {
        // Builds one complete news entry with a null image and a date given in seconds.
        return "{'service_news_nid':'" + nid + "','service_news_title':'" + title + "','service_news_description':'<p>d</p>',"
                + "'service_news_image':null,'service_taxonomy_tid':'1','service_taxonomy_name':'C','service_taxonomy_color':'#e11c24',"
                + "'service_news_date':1500000000}";
    }

    @Test
    public void listParsersKeepItemsBeforeTheFirstBadOne() {
        // The second entry holds only a nid, so parsing stops there. The well-formed third entry
        // is dropped as well, and one news item remains.
        List<News> news = FAPJSONParser.parseListNews(json("[" + news("1", "A &amp; B") + ",{'service_news_nid':'2'}," + news("3", "C") + "]"));
        assertEquals(1, news.size());
        // HTML entities in the title are decoded, so "&amp;" reads as "&".
        assertEquals("A & B", news.get(0).getTitle());
        assertEquals("", news.get(0).getImageUrl());
        // Dates arrive in seconds and are kept in milliseconds: 1500000000 × 1000.
        assertEquals(1500000000000L, news.get(0).getDate().getTimeInMillis());

        List<FilterOption> options = FAPJSONParser.parseListFilterOptions(json("[{'service_taxonomy_tid':'10','service_taxonomy_name':'Futebol',"
                + "'service_taxonomy_image':'u'},{'service_taxonomy_tid':'11','service_taxonomy_name':'Futsal'},"
                + "{'service_taxonomy_name':'X'},{'service_taxonomy_tid':'12','service_taxonomy_name':'Basquetebol'}]"));
        // Futsal has no image but is kept with an empty icon URL. The third entry has no tid,
        // which ends the list before Basquetebol.
        assertEquals(2, options.size());
        assertEquals("u", options.get(0).getIconUrl());
        assertEquals("11", options.get(1).getCode());
        assertEquals("", options.get(1).getIconUrl());

        // The event node is nested as a string with its quotes written as &quot;, so the parser
        // must unescape it before reading the event.
        String node = ("{'service_event_nid':'105','service_event_title':'Gala','service_category_tid':'3','service_category_name':'S',"
                + "'service_category_color':'#f5a623','service_event_image':null,'service_event_init_date':1500000000,"
                + "'service_event_end_date':1500003600,'service_event_postal_code':'','service_event_locality':'','service_event_street':'',"
                + "'service_event_location':'Sal','service_event_city_country':'','service_event_description':'d',"
                + "'service_event_allow_reservation':1}").replace("'", "&quot;");
        String common = "'service_notifications_date':1500000000,'service_notifications_title':'T','service_notifications_description':'D',"
                + "'service_notifications_image':null,'service_notifications_node':'" + node + "'";
        // Notification 1 has type event_calendar and carries a parsed Event. Notification 2 has an
        // empty type and gets none. Notification 3 holds only a nid and ends the list.
        List<Notification> notifications = FAPJSONParser.parseListNotifications(json("[{'service_notifications_nid':'1',"
                + "'service_notification_type':'event_calendar'," + common + "},{'service_notifications_nid':'2',"
                + "'service_notification_type':''," + common + "},{'service_notifications_nid':'3'}]"));
        assertEquals(2, notifications.size());
        assertEquals("Gala", notifications.get(0).getEvent().getEventTitle());
        assertEquals(true, notifications.get(0).getEvent().isAllowsRegistration());
        assertNull(notifications.get(1).getEvent());
        assertNull(notifications.get(1).getImageUrl());
    }

    @Test
    public void parsersFallBackToDefaults() {
        // A null colour becomes transparent #00000000 and a non-numeric game count becomes 0,
        // while numeric points are kept.
        List<Team> teams = FAPJSONParser.parseListTeam(json("[{'cor':null,'team':'Porto','jogos':'x','pontos_totais':7}]"));
        assertEquals("#00000000", teams.get(0).getColorHex());
        assertEquals("Porto", teams.get(0).getName());
        assertEquals(0, teams.get(0).getGames());
        assertEquals(7, teams.get(0).getPoints());

        // Missing numbers default to -1 and a null location to "", and concluido 1 reads as
        // finished.
        Match match = FAPJSONParser.parseListMatches(json("[{'local':null,'concluido':1}]")).get(0);
        assertEquals("", match.getLocation());
        assertEquals(true, match.getFinished());
        assertEquals(-1, match.getCompetitionTid());
        assertEquals(-1, match.getTeamHomePoints());
        assertEquals("#00000000", match.getTeamHomeColorHex());

        assertNull(FAPJSONParser.parseHomeInfo(new JSONArray()));
        String images = "'service_homeapp_nid':'300','service_banner':'b','service_image_one':'1','service_image_two':'2',"
                + "'service_image_three':'3','service_image_four':'4'";
        // Empty or null news ids give null news. image_four maps to big image 2 and image_three to
        // small image 2.
        HomeInfo home = FAPJSONParser.parseHomeInfo(json("[{" + images + ",'service_news_one_nid':'','service_news_two_nid':null}]"));
        assertNull(home.getNews1());
        assertNull(home.getNews2());
        assertNull(home.getEvent1());
        assertEquals("b", home.getBanner());
        assertEquals("4", home.getImgBig2());
        assertEquals("3", home.getImgSmall2());
        // Leaving the news keys out entirely, rather than giving them empty or null, makes
        // parseHomeInfo return null even with an event id present.
        assertNull(FAPJSONParser.parseHomeInfo(json("[{" + images + ",'service_event_two_nid':'104'}]")));

        User user = FAPJSONParser.parseUser(false, "sid", "sname", "csrf", json("[{'service_user_uid':'2','service_user_image':null,"
                + "'service_user_name':'Rui','service_user_email':'r@x.pt','service_user_institution':'','service_user_birthday':null,"
                + "'service_user_nif':'','service_user_cc':'','service_user_phone':''}]"));
        // A null image gives an empty picture URL, and a null birthday gives no date.
        assertEquals("", user.getPicUrl());
        assertNull(user.getDateOfBirth());
        assertNull(FAPJSONParser.parseUser(false, "sid", "sname", "csrf", new JSONArray()));
    }

    @Test
    public void preferencesKeepAndClearTheUser() {
        GregorianCalendar dob = new GregorianCalendar(1996, 2, 14);
        // setLoggedUser also writes the user to preferences, so a new MyPreferences reads it back.
        // Month 2 in dob is March.
        AppController.getmInstance().setLoggedUser(new User("7", true, "p", "Eva", "eva@example.com", "UP", dob,
                "123", "456", "910000000", "sid", "sname", "csrf", null));
        // The token update reaches the stored user as well, so "tok" is read back below.
        AppController.getmInstance().updateNotificationToken("tok");
        User kept = new MyPreferences(RuntimeEnvironment.getApplication()).getUser();
        assertEquals("7", kept.getUid());
        assertEquals(true, kept.isFacebook());
        assertEquals("Eva|eva@example.com|UP|123|456|910000000|p", kept.getName() + "|" + kept.getEmail() + "|"
                + kept.getInstitution() + "|" + kept.getNif() + "|" + kept.getCc() + "|" + kept.getPhone() + "|" + kept.getPicUrl());
        assertEquals("sid|sname|csrf|tok", kept.getSessionId() + "|" + kept.getSessionName() + "|" + kept.getCSRFToken()
                + "|" + kept.getNotificationsToken());
        assertEquals(dob.getTimeInMillis(), kept.getDateOfBirth().getTimeInMillis());

        // Logging out with null clears the stored strings to "" and the birth date to -1, and
        // getUser then returns null.
        AppController.getmInstance().setLoggedUser(null);
        assertNull(new MyPreferences(RuntimeEnvironment.getApplication()).getUser());
        SharedPreferences fap = RuntimeEnvironment.getApplication().getSharedPreferences("FAP", Context.MODE_PRIVATE);
        assertEquals("", fap.getString(MyPreferences.SESSION_ID, null));
        assertEquals("", fap.getString(MyPreferences.USER_NOTIFICATION_TOKEN, null));
        // -1 is written for "no birth date"; the default 0 would show only if the key were
        // missing.
        assertEquals(-1, fap.getLong(MyPreferences.USER_DATE_OF_BIRTH, 0));
    }

    @Test
    public void updateUserInfoFillsMissingOrOverwrites() {
        logIn("rui.costa@example.com", "rui12345");
        AppController app = AppController.getmInstance();
        GregorianCalendar dob = new GregorianCalendar(1997, 4, 20);
        // The e-mail differs from the current user's, so nothing is applied: the phone stays empty
        // and no birth date appears.
        app.updateUserInfo(null, "Other", "other@example.com", "UC", dob, "1", "2", "3", true);
        assertEquals("", app.getCurrentUser().getPhone());
        assertNull(app.getCurrentUser().getDateOfBirth());

        // With the last argument true, only empty fields are filled. The first matching call sets
        // institution, NIF, CC, phone and birth date and keeps the name. The second call finds
        // them filled and changes nothing.
        app.updateUserInfo(null, "Other", "rui.costa@example.com", "UC", dob, "1", "2", "3", true);
        app.updateUserInfo(null, "Other", "rui.costa@example.com", "UM", null, "9", "9", "9", true);
        for (User user : new User[]{app.getCurrentUser(), new MyPreferences(RuntimeEnvironment.getApplication()).getUser()}) {
            assertEquals("Rui Costa|UC|1|2|3", user.getName() + "|" + user.getInstitution() + "|" + user.getNif() + "|"
                    + user.getCc() + "|" + user.getPhone());
            assertEquals(dob.getTimeInMillis(), user.getDateOfBirth().getTimeInMillis());
        }

        // With false, every field is overwritten, including blanks, the e-mail and a null birth
        // date, while the uid stays 2.
        app.updateUserInfo("pic", "Rui C.", "rui@example.org", "", null, "", "8", "", false);
        for (User user : new User[]{app.getCurrentUser(), new MyPreferences(RuntimeEnvironment.getApplication()).getUser()}) {
            assertEquals("pic|Rui C.|rui@example.org||||8|", user.getPicUrl() + "|" + user.getName() + "|" + user.getEmail() + "|"
                    + user.getInstitution() + "|" + user.getPhone() + "|" + user.getNif() + "|" + user.getCc() + "|");
            assertNull(user.getDateOfBirth());
            assertEquals("2", user.getUid());
        }
    }
}
