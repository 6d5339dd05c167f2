/*
 * Turns the JSON arrays and objects returned by the backend into the app's model objects: filter
 * options, events, teams, matches, news, home-screen content, notifications and a user. Each
 * public list method walks its array and hands each element to a private per-item parser, so an
 * element that throws stops the loop and the caller gets only the items parsed before it. Epoch
 * timestamps arrive in seconds and are multiplied by 1000 into GregorianCalendar values. Team and
 * match parsing guard every field separately and fall back to defaults, while the event, news and
 * notification parsers let a missing key throw. The methods share no state and can be called in
 * any order.
 */
package com.welmevan.fap.utils;

import android.util.Log;

import com.welmevan.fap.model.Event;
import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.model.HomeInfo;
import com.welmevan.fap.model.Match;
import com.welmevan.fap.model.News;
import com.welmevan.fap.model.Notification;
import com.welmevan.fap.model.Team;
import com.welmevan.fap.model.User;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAPJSONParser {

	/**
	 * An empty array gives an empty list, never null; a JSONException ends the loop early and
	 * keeps the options already added.
	 */
	public static ArrayList<FilterOption> parseListFilterOptions(JSONArray jArray) {
		ArrayList<FilterOption> options = new ArrayList<FilterOption>();

		try {
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				options.add(parseFilterOption(jObj));
			}
		} catch (JSONException e) {e.printStackTrace();}

		return options;
	}

	private static FilterOption parseFilterOption(JSONObject jObj) throws
			JSONException {
			// The presence of the image key picks the FilterOption constructor, while tid and name
			// are required in both branches, so a missing one throws up to parseListFilterOptions.
			if(jObj.has("service_taxonomy_image")){
				return new FilterOption(
					jObj.getString("service_taxonomy_tid"),
					jObj.getString("service_taxonomy_name"),
					jObj.getString("service_taxonomy_image"));
			}else{
				return new FilterOption(
						jObj.getString("service_taxonomy_tid"),
						jObj.getString("service_taxonomy_name"));
			}
	}

	/**
	 * Returns the events parsed before the first failing element, e.g. if element 2 of 5 lacks a
	 * date, only element 0 and 1 come back.
	 */
	public static ArrayList<Event> parseListEvents(JSONArray jArray) {
		ArrayList<Event> events = new ArrayList<Event>();

		try {
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				events.add(parseEvent(jObj));
			}
		} catch (JSONException e) {e.printStackTrace();}

		return events;
	}

	private static Event parseEvent(JSONObject jObj) throws JSONException {
		// Times come in epoch seconds, e.g. 1500000000 becomes 1500000000000 ms; a missing or
		// non-numeric date throws and ends the calling loop.
		long timeStampInit = jObj.getLong("service_event_init_date");
		GregorianCalendar eventInitDate = new GregorianCalendar();
		eventInitDate.setTimeInMillis(timeStampInit * 1000);

		long timeStampEnd = jObj.getLong("service_event_end_date");
		GregorianCalendar eventEndDate = new GregorianCalendar();
		eventEndDate.setTimeInMillis(timeStampEnd * 1000);

		// A JSON null image becomes an empty string and title and description go through
		// Utils.replaceSpecialChars; reservation is true only when the flag is exactly 1, so 0, 2
		// or any other number gives false.
		return new Event(
				jObj.getString("service_event_nid"),
				Utils.replaceSpecialChars(jObj.getString("service_event_title")),
				jObj.getString("service_category_tid"),
				jObj.getString("service_category_name"),
				jObj.getString("service_category_color"),
				jObj.isNull("service_event_image") ? "" : jObj.getString("service_event_image"),
				eventInitDate,
				eventEndDate,
				jObj.getString("service_event_postal_code"),
				jObj.getString("service_event_locality"),
				jObj.getString("service_event_street"),
				jObj.getString("service_event_location"),
				jObj.getString("service_event_city_country"),
				Utils.replaceSpecialChars(jObj.getString("service_event_description")),
				jObj.getInt("service_event_allow_reservation") == 1);

	}

	public static ArrayList<Team> parseListTeam(JSONArray jArray) {
		ArrayList<Team> teams = new ArrayList<Team>();

		try {
			// parseTeam catches its own field errors, so only an element that is not a JSON object
			// can stop this loop.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				teams.add(parseTeam(jObj));
			}
		} catch (JSONException e) {e.printStackTrace();}

		return teams;
	}

	public static ArrayList<Match> parseListMatches(JSONArray jArray) {
		ArrayList<Match> matches = new ArrayList<Match>();

		try {
			for (int i = 0; i < jArray.length(); i++) {
				// parseMatch declares no JSONException, so as with teams only an element that is
				// not an object ends the loop early.
				JSONObject jObj = jArray.getJSONObject(i);
				matches.add(parseMatch(jObj));
			}
		} catch (JSONException e) {e.printStackTrace();}

		return matches;
	}

	/**
	 * Each field is read in its own try block, so a missing or mistyped key only resets that field
	 * to its default (transparent color, empty name, zero counts) instead of losing the whole
	 * team.
	 */
	private static Team parseTeam(JSONObject jObj) throws
			JSONException {

		// #00000000 is a fully transparent ARGB color string, used when the team has no color.
		String cor = "#00000000";
		try {
			// Compares against the text "null", which is what getString yields for a JSON null, so
			// a null color keeps the transparent default.
			if (!jObj.getString("cor").equals("null")) {
				cor = jObj.getString("cor");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String team = "";
		try {
			if (!jObj.getString("team").equals("null")) {
				team = jObj.getString("team");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Every count starts at 0, so a row missing all statistics still builds a Team with zero
		// games, goals and points.
		int jogos = 0;
		try {
			jogos = jObj.getInt("jogos");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int vitorias = 0;
		try {
			vitorias = jObj.getInt("vitorias");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int empates = 0;
		try {
			empates = jObj.getInt("empates");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int derrotas = 0;
		try {
			derrotas = jObj.getInt("derrotas");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int golos_marcados = 0;
		try {
			golos_marcados = jObj.getInt("golos_marcados");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int golos_sofridos = 0;
		try {
			golos_sofridos = jObj.getInt("golos_sofridos");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int pontos_totais = 0;
		try {
			pontos_totais = jObj.getInt("pontos_totais");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int posicao = 0;
		try {
			posicao = jObj.getInt("posicao");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new Team(
				cor,
				team,
				jogos,
				vitorias,
				empates,
				derrotas,
				golos_marcados,
				golos_sofridos,
				pontos_totais,
				posicao);
	}

	/**
	 * Same per-field fallback as parseTeam, but ids and standings default to -1 and text fields to
	 * empty strings, so a sparse row still yields a Match.
	 */
	private static Match parseMatch(JSONObject jObj) {

		String modalidade = "";
		try {
			if(!jObj.getString("modalidade").equals("null")) {
				modalidade = jObj.getString("modalidade");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// -1 stands for a missing id here and for each of the other tid and classification fields
		// below.
		int modalidade_tid = -1;
		try {
			modalidade_tid = jObj.getInt("modalidade_tid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		boolean concluido = false;
		try {
			// Only the value 1 counts as concluded; 0, other numbers or a missing key leave it
			// false.
			concluido = jObj.getInt("concluido") == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String visitanteName = "";
		try {
			if(!jObj.getString("visitante_name").equals("null")) {
				visitanteName = jObj.getString("visitante_name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String visitadoName = "";
		try {
			if(!jObj.getString("visitado_name").equals("null")) {
				visitadoName = jObj.getString("visitado_name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String visitanteEmblema = "";
		try {
			if(!jObj.getString("visitante_emblema").equals("null")) {
				visitanteEmblema = jObj.getString("visitante_emblema");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String visitadoEmblema = "";
		try {
			if(!jObj.getString("visitado_emblema").equals("null")) {
				visitadoEmblema = jObj.getString("visitado_emblema");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String local = "";
		try {
			if(!jObj.getString("local").equals("null")) {
				local = jObj.getString("local");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String competition = "";
		try {
			if(!jObj.getString("competicao").equals("null")) {
				competition = jObj.getString("competicao");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int competition_tid = -1;
		try {
			competition_tid = jObj.getInt("competicao_tid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If the timestamp is missing the calendar keeps the current time from getInstance rather
		// than being null; otherwise seconds are scaled to milliseconds.
		GregorianCalendar data_hora = (GregorianCalendar) GregorianCalendar.getInstance();
		try {
			data_hora.setTimeInMillis(jObj.getLong("data_jogo_timestamp") * 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String jornada = "";
		try {
			if(!jObj.getString("jornada").equals("null")) {
				jornada = jObj.getString("jornada");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int jornada_tid = -1;
		try {
			jornada_tid = jObj.getInt("jornada_tid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int classificao_visitante = -1;
		try {
			classificao_visitante = jObj.getInt("classificacao_visitante");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		int classificao_visitado = -1;
		try {
			classificao_visitado = jObj.getInt("classificacao_visitado");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Same fallback as the match date: a missing update time leaves the current time in place.
		GregorianCalendar data_update = (GregorianCalendar) GregorianCalendar.getInstance();
		try {
			data_update.setTimeInMillis(jObj.getLong("updated_date") * 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Both team colors default to transparent, matching parseTeam.
		String cor_visitante = "#00000000";
		try {
			if(!jObj.getString("cor_visitante").equals("null")) {
				cor_visitante = jObj.getString("cor_visitante");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String cor_visitado = "#00000000";
		try {
			if(!jObj.getString("cor_visitado").equals("null")) {
				cor_visitado = jObj.getString("cor_visitado");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new Match(modalidade,
				modalidade_tid,
				concluido,
				visitanteName,
				visitanteEmblema,
				visitadoName,
				visitadoEmblema,
				local,
				competition,
				competition_tid,
				data_hora,
				jornada,
				jornada_tid,
				classificao_visitante,
				classificao_visitado,
				data_update,
				cor_visitante,
				cor_visitado);
	}

	public static ArrayList<News> parseListNews(JSONArray jArray) {
		ArrayList<News> newsList = new ArrayList<News>();

		try {
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				newsList.add(parseNews(jObj));
			}
		} catch (JSONException e) {e.printStackTrace();}

		return newsList;
	}

	/**
	 * Unlike parseHomeNews, the description here is passed on without Utils.replaceSpecialChars,
	 * while the title is cleaned; a JSON null image becomes an empty string.
	 */
	private static News parseNews(JSONObject jObj) throws
            JSONException {
		long timeStamp = jObj.getLong("service_news_date");
		GregorianCalendar newsDate = new GregorianCalendar();
		newsDate.setTimeInMillis(timeStamp * 1000);
		Log.d("DESCRIPTION", jObj.getString("service_news_description"));
		return new News(
				jObj.getString("service_news_nid"),
				Utils.replaceSpecialChars(jObj.getString("service_news_title")),
				jObj.getString("service_news_description"),
				jObj.isNull("service_news_image") ? "" : jObj.getString("service_news_image"),
				jObj.getString("service_taxonomy_tid"),
				jObj.getString("service_taxonomy_name"),
				jObj.getString("service_taxonomy_color"),
				newsDate);
	}


	/**
	 * Only the first array element is read; an empty array, or any JSONException from this method
	 * or the nested home parsers, returns null.
	 */
	public static HomeInfo parseHomeInfo(JSONArray jArray) {
		HomeInfo homeInfo = null;
		try {
			if(jArray.length() > 0){
				JSONObject jObj = jArray.getJSONObject(0);
				// The suffix selects a flattened key group, e.g. "two" reads service_news_two_nid,
				// service_news_two_title and so on; a slot without an id comes back as null.
				News news_one = parseHomeNews("one", jObj);
				News news_two = parseHomeNews("two", jObj);

				Event event_one = parseHomeEvent("one", jObj);
				Event event_two = parseHomeEvent("two", jObj);
				Event event_three = parseHomeEvent("three", jObj);
				Event event_four = parseHomeEvent("four", jObj);

				// Arguments follow the HomeInfo constructor's order, which interleaves the slots
				// and takes image four before image three; keep this order aligned with the
				// constructor.
				homeInfo = new HomeInfo(jObj.getString("service_homeapp_nid"),
						news_one,
						event_one,
						event_two,
						jObj.getString("service_image_one"),
						jObj.getString("service_image_two"),
						jObj.getString("service_banner"),
						news_two,
						event_three,
						event_four,
						jObj.getString("service_image_four"),
						jObj.getString("service_image_three"));
			}
		} catch (JSONException e) {e.printStackTrace();}

		return homeInfo;
	}

	/**
	 * A null or empty nid marks an unused slot and yields null, so HomeInfo may hold null news;
	 * once an id is present every other key of that slot is required.
	 */
	private  static News parseHomeNews(String aux, JSONObject jObj) throws JSONException {
		if(jObj.isNull("service_news_"+aux+"_nid") || jObj.getString("service_news_" + aux + "_nid").isEmpty()){
			return null;
		}else{
			GregorianCalendar newsDate = new GregorianCalendar();
			long timeStampNews = jObj.getLong("service_news_" + aux + "_date");
			newsDate.setTimeInMillis(timeStampNews * 1000);

			return new News(jObj.getString("service_news_"+aux+"_nid"),
					Utils.replaceSpecialChars(jObj.getString("service_news_"+aux+"_title")),
					Utils.replaceSpecialChars(jObj.getString("service_news_"+aux+"_description")),
					jObj.isNull("service_news_"+aux+"_image") ? "" : jObj.getString("service_news_"+aux+"_image"),
					jObj.getString("service_news_"+aux+"_taxonomy_tid"),
					jObj.getString("service_news_"+aux+"_taxonomy_name"),
					jObj.getString("service_news_"+aux+"_taxonomy_color"),
					newsDate);
		}
	}

	/**
	 * Mirrors parseEvent with prefixed keys, start_date instead of init_date and taxonomy_*
	 * instead of category_*; a null or empty nid yields null instead of an Event.
	 */
	private static Event parseHomeEvent(String aux, JSONObject jObj) throws
			JSONException {
		if(jObj.isNull("service_event_"+aux+"_nid") || jObj.getString("service_event_" + aux + "_nid").isEmpty()){
			return null;
		}else{
			long timeStampInit = jObj.getLong("service_event_" + aux + "_start_date");
			GregorianCalendar eventInitDate = new GregorianCalendar();
			eventInitDate.setTimeInMillis(timeStampInit * 1000);

			long timeStampEnd = jObj.getLong("service_event_" + aux + "_end_date");
			GregorianCalendar eventEndDate = new GregorianCalendar();
			eventEndDate.setTimeInMillis(timeStampEnd * 1000);

			return new Event(jObj.getString("service_event_"+aux+"_nid"),
					Utils.replaceSpecialChars(jObj.getString("service_event_"+aux+"_title")),
					jObj.getString("service_event_"+aux+"_taxonomy_tid"),
					jObj.getString("service_event_"+aux+"_taxonomy_name"),
					jObj.getString("service_event_"+aux+"_taxonomy_color"),
					jObj.isNull("service_event_"+aux+"_image") ? "" : jObj.getString("service_event_"+aux+"_image"),
					eventInitDate,
					eventEndDate,
					jObj.getString("service_event_"+aux+"_postal_code"),
					jObj.getString("service_event_"+aux+"_locality"),
					jObj.getString("service_event_"+aux+"_street"),
					jObj.getString("service_event_"+aux+"_location"),
					jObj.getString("service_event_"+aux+"_city_country"),
					Utils.replaceSpecialChars(jObj.getString("service_event_"+aux+"_description")),
					jObj.getInt("service_event_"+aux+"_allow_reservation") == 1);
		}

	}
	public static ArrayList<Notification> parseListNotifications(JSONArray jArray) {
		ArrayList<Notification> notifications = new ArrayList<Notification>();

		try {
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = jArray.getJSONObject(i);
				notifications.add(parseNotification(jObj));
			}
		} catch (JSONException e) {e.printStackTrace();}

		return notifications;
	}

	private static Notification parseNotification(JSONObject jObj) throws
			JSONException {
		// Like the other dates, seconds are multiplied by 1000; a missing date throws and ends
		// parseListNotifications.
		long timeStamp =  jObj.getLong("service_notifications_date");
		GregorianCalendar notificationDate = new GregorianCalendar();
		notificationDate.setTimeInMillis(timeStamp * 1000);

		String notification_type = jObj.getString("service_notification_type");

		// The node is a JSON document stored as a string; null or empty leaves node null.
		String content = jObj.isNull("service_notifications_node") ? null : jObj.getString("service_notifications_node");
		Object node  = null;
		if(content != null && !content.isEmpty()){
			// the node arrives as HTML-escaped JSON
			JSONObject jSubObj = new JSONObject(content.replace("&quot;", "\""));
			// The type decides whether the node becomes an Event or a News; any other type leaves
			// node null, and a node that fails to parse throws up to the list loop.
			if(notification_type.equals("event_calendar")){
				node = parseEvent(jSubObj);
			}else if(notification_type.equals("news")){
				node = parseNews(jSubObj);
			}

		}

		return new Notification(
				jObj.getString("service_notifications_nid"),
				Utils.replaceSpecialChars(jObj.getString("service_notifications_title")),
				Utils.replaceSpecialChars(jObj.getString("service_notifications_description")),
				notificationDate,
				jObj.isNull("service_notifications_image") ? "" : jObj.getString("service_notifications_image"),
				notification_type,
				node);
	}

	/**
	 * Builds the signed-in user from the first array element plus the session values the caller
	 * passes in; any exception, including an empty array or a missing key, is caught and null is
	 * returned.
	 */
	public static User parseUser(boolean isFacebook, String sessionId, String sessionName,
			String CSRFToken, JSONArray jArray) {

		User user = null;
		try {
			JSONObject jObj = jArray.getJSONObject(0);

			// -1 is the sentinel for a null birthday and leaves dob null, so a stored value of
			// exactly -1 is also treated as no birthday; other values are seconds scaled to
			// milliseconds.
			long timestampBirthday = jObj.isNull("service_user_birthday") ? -1 : jObj.getLong("service_user_birthday");
			GregorianCalendar dob = null;
			if(timestampBirthday != -1){
				dob = new GregorianCalendar();
				dob.setTimeInMillis(timestampBirthday * 1000);
			}

			user = new User(
									jObj.getString("service_user_uid"),
									isFacebook,
									jObj.isNull("service_user_image") ? "" : jObj.getString("service_user_image"),
									jObj.getString("service_user_name"),
									jObj.getString("service_user_email"),
									jObj.getString("service_user_institution"),
									dob,
									jObj.getString("service_user_nif"),
									jObj.getString("service_user_cc"),
									jObj.getString("service_user_phone"),
									sessionId,
									sessionName,
									CSRFToken, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return user;
	}
}
