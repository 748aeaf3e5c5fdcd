/*
 * Builds authenticated GET and POST requests for the service without sending them. Every public
 * builder goes through createGetRequest or createPostRequest, which join the constructor's
 * endpoint with a relative path and add an OAuth Authorization header, a JSON content type and
 * gzip acceptance. POST builders put a JSON object in the body as UTF-8. Event lists become an
 * "objects" array of ids, and the DowntimeTarget decides which id each event gives. JSON or
 * encoding failures are rethrown as ServiceRequestFactoryException, with the operation named in
 * the message.
 */
package ru.yandex.golem.network;

import android.net.http.AndroidHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.activity.CompactEventInfo;
import ru.yandex.golem.model.DowntimeTarget;

public class ServiceRequestFactory {

	private static final String JSON_CONTENT_TYPE = "application/json";

	private static final String GET_EVENTS_REQUEST_PATH = "events/";

	private static final String MUTE_EVENTS_PATH = "mute_event/";

	private static final String POST_COMMENT_REQUEST_PATH = "comments/";

	private static final String SET_DONWTIME_REQUEST_PATH = "downtimes/";

	private static final String CHECK_IN_PATH = "check_in/";

	private static final String REGISTER_TOKEN_PATH = "register_token/";

	private static final String GET_LOGIN_PATH = "get_login/";

	private final String golemServiceEndpoint;

	public ServiceRequestFactory(String golemServiceEndpoint) {
		this.golemServiceEndpoint = golemServiceEndpoint;
	}

	public HttpGet createGetRootEventsHttpRequest() throws ServiceRequestFactoryException {
		return createGetRequest(GET_EVENTS_REQUEST_PATH);
	}

	public HttpGet createGetChildEventsByIdHttpRequest(String eventHRef) throws ServiceRequestFactoryException {
		// Drops the first character of the href so an absolute-style "/events/42/" becomes
		// "events/42/" under the endpoint. An empty href throws StringIndexOutOfBoundsException
		// here.
		return createGetRequest(eventHRef.substring(1));
	}

	public HttpPost createCommentEventsHttpRequest(ArrayList<CompactEventInfo> eventsIdList, String comment) throws ServiceRequestFactoryException {
		HttpPost request = createPostRequest(POST_COMMENT_REQUEST_PATH);
		try {
			JSONObject jsonObject = new JSONObject();
			// Comments always address events by their own id, whatever target the caller might
			// otherwise use; "do-not-mark" is always sent as false.
			jsonObject.put("objects", eventListIdsToJSonArray(eventsIdList, DowntimeTarget.EVENT));
			jsonObject.put("message", comment);
			jsonObject.put("do-not-mark", false);
			String jsonAsString = jsonObject.toString();
			// The StringEntity constructor with a charset declares UnsupportedEncodingException,
			// which is why each builder catches it.
			request.setEntity(new StringEntity(jsonAsString, "UTF-8"));
		} catch (JSONException jsonEx) {
			throw new ServiceRequestFactoryException("Got error upon 'Comment' request creation: " + jsonEx.getMessage(), jsonEx);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceRequestFactoryException("Got error upon 'Comment' request creation: " + e.getMessage(), e);
		}
		return request;
	}

	public HttpPost createMuteEventsHttpRequest(ArrayList<CompactEventInfo> eventsIdList) throws ServiceRequestFactoryException {
		HttpPost request = createPostRequest(MUTE_EVENTS_PATH);
		try {
			JSONObject jsonObject = new JSONObject();
			// The mute body carries only the event ids, with no message or period.
			jsonObject.put("objects", eventListIdsToJSonArray(eventsIdList, DowntimeTarget.EVENT));
			String jsonAsString = jsonObject.toString();
			request.setEntity(new StringEntity(jsonAsString, "UTF-8"));
		} catch (JSONException jsonEx) {
			throw new ServiceRequestFactoryException("Got error upon 'Mute' request creation: " + jsonEx.getMessage(), jsonEx);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceRequestFactoryException("Got error upon 'Mute' request creation: " + e.getMessage(), e);
		}
		return request;
	}

	public HttpPost createSetDowntimeHttpRequest(ArrayList<CompactEventInfo> eventsIdList, String message, long downtimeInSeconds, DowntimeTarget downtimeTarget) throws ServiceRequestFactoryException {
		HttpPost request = createPostRequest(SET_DONWTIME_REQUEST_PATH);
		try {
			JSONObject jsonObject = new JSONObject();
			// The caller's target picks which id each event contributes; "period" is the downtime
			// length in seconds, passed through unchanged.
			jsonObject.put("objects", eventListIdsToJSonArray(eventsIdList, downtimeTarget));
			jsonObject.put("message", message);
			jsonObject.put("period", downtimeInSeconds);
			String jsonAsString = jsonObject.toString();
			request.setEntity(new StringEntity(jsonAsString, "UTF-8"));
		} catch (JSONException jsonEx) {
			throw new ServiceRequestFactoryException("Got error upon 'Set Downtime' request creation: " + jsonEx.getMessage(), jsonEx);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceRequestFactoryException("Got error upon 'Set Downtime' request creation: "	+ e.getMessage(), e);
		}
		return request;
	}
	
	public HttpPost createRegisterTokenRequest(String token) throws ServiceRequestFactoryException {
		HttpPost request = createPostRequest(REGISTER_TOKEN_PATH);
		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("token", token);
			// Pairs the push token with this installation's UUID from preferences so the server
			// can tell devices apart.
			jsonObject.put("uuid", GolemApplication.getPreferences().getInstallationUUID());
			String jsonAsString = jsonObject.toString();
			request.setEntity(new StringEntity(jsonAsString, "UTF-8"));
		} catch (JSONException jsonEx) {
			throw new ServiceRequestFactoryException("Got error upon 'Register Token' request creation: " + jsonEx.getMessage(), jsonEx);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceRequestFactoryException("Got error upon 'Register Token' request creation: " + e.getMessage(), e);
		}
		return request;
	}

	private void addHeaders(HttpRequest httpRequest) {
		// The user token is read from preferences each time a request is built, so a changed token
		// takes effect on the next built request.
		String headerValue = "OAuth " + GolemApplication.getPreferences().getUserToken();
		httpRequest.addHeader("Authorization", headerValue);
		// The JSON content type is added to GET requests as well as POSTs.
		httpRequest.addHeader("Content-Type", JSON_CONTENT_TYPE);
		// Advertises gzip support; EasyHttpClient's response interceptor unpacks the compressed
		// replies.
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpRequest);
	}

	/**
	 * EVENT_TYPE takes eventTypeId and OBJECT takes objectId; any other value, EVENT or null
	 * included, takes id. An empty list gives an empty array, and duplicate ids are kept.
	 */
	private JSONArray eventListIdsToJSonArray(ArrayList<CompactEventInfo> list, DowntimeTarget downtimeTarget) {
		JSONArray result = new JSONArray();
		for (CompactEventInfo item : list) {
			if (downtimeTarget == DowntimeTarget.EVENT_TYPE) {
				result.put(item.eventTypeId);
			} else if (downtimeTarget == DowntimeTarget.OBJECT) {
				result.put(item.objectId);
			} else {
				result.put(item.id);
			}
		}
		return result;
	}

	public HttpPost createCheckInRequest(String action, String uuid) throws ServiceRequestFactoryException {
		HttpPost request = createPostRequest(CHECK_IN_PATH);
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", action);
			jsonObject.put("uuid", uuid);
			String jsonAsString = jsonObject.toString();
			request.setEntity(new StringEntity(jsonAsString, "UTF-8"));
		} catch (JSONException jsonEx) {
			throw new ServiceRequestFactoryException("Got error upon 'Check In' request creation: " + jsonEx.getMessage(), jsonEx);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceRequestFactoryException("Got error upon 'Check In' request creation: " + e.getMessage(), e);
		}
		return request;
	}

	public HttpGet createGetLoginRequest() throws ServiceRequestFactoryException {
		return createGetRequest(GET_LOGIN_PATH);
	}

	protected HttpGet createGetRequest(String path) throws ServiceRequestFactoryException {
		// Protected, so a subclass can change how URLs or headers are built for every request at
		// once.
		HttpGet request = new HttpGet(golemServiceEndpoint + path);
		addHeaders(request);
		return request;
	}

	protected HttpPost createPostRequest(String path) throws ServiceRequestFactoryException {
		HttpPost request = new HttpPost(golemServiceEndpoint + path);
		addHeaders(request);
		return request;
	}

}
