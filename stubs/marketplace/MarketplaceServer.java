/*
 * Stand-in for the marketplace API servers (sign-in, device notifications, trading, shopping,
 * finding, finding settings, address book, reminders and the feature grid file), which can't be
 * reached here. A small HTTP server on 127.0.0.1 that keeps its own state, seeded from
 * stubs/marketplace/marketplace.xml, and answers each call the app makes from that state, in the
 * XML the app's parsers read. It reads the request header names from the app's own strings.
 */
package marketplace;

import android.content.Context;

import com.ebay.glance.library.R;
import com.ebay.glance.networking.NetworkManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MarketplaceServer {

	public static final String SEED = "stubs/marketplace/marketplace.xml";
	public static final String TOKEN_REJECTED = "21916984";
	private static final String MOBILE_SERVICES = "http://www.ebay.com/marketplace/mobile/v1/services";

	public static class Item {
		public String id, title, endTime, listingType, currency, highBidder, taxState;
		public String shippingService, shippingType;
		public double price, minimumBid, salesTax;
		/** null when the item has no buy-it-now price; shippingCost null means local pickup. */
		public Double buyItNow, shippingCost;
		public int bidCount;
	}

	public String userId, password, postalCode, country;
	public final Map<String, Item> items = new LinkedHashMap<String, Item>();
	public final List<String> watchList = Collections.synchronizedList(new ArrayList<String>());
	/** Saved search id to its name, and to the ids of the items it finds. */
	public final Map<String, String> searchNames = new LinkedHashMap<String, String>();
	public final Map<String, List<String>> searchItems = new HashMap<String, List<String>>();
	/** Reminder section (paymentToSend, shippingNeeded, feedbackToSend) to item ids. */
	public final Map<String, List<String>> reminders = new LinkedHashMap<String, List<String>>();
	/** User id to the alert types they get, in order: type code to minutes (null for none). */
	public final Map<String, LinkedHashMap<String, String>> preferences = new HashMap<String, LinkedHashMap<String, String>>();
	public final List<String> activatedUsers = Collections.synchronizedList(new ArrayList<String>());
	/** Issued token to its user id. */
	public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
	public volatile String grid;
	public volatile long gridLastModified;
	/** The path of each call, oldest first, with the call or operation it names. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** While set, device-notification calls are answered only once a test counts it down. */
	public volatile CountDownLatch hold;
	/** The startTimeFrom of the last saved-search request. */
	public volatile String startTimeFrom;

	private final Context context;
	private HttpServer server;

	public MarketplaceServer(Context context) throws Exception {
		this.context = context;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(SEED)).getDocumentElement();
		Element account = (Element) root.getElementsByTagName("account").item(0);
		userId = account.getAttribute("userId");
		password = account.getAttribute("password");
		postalCode = account.getAttribute("postalCode");
		country = account.getAttribute("country");
		for (Element e : elements(root, "item")) {
			Item item = new Item();
			item.id = e.getAttribute("id");
			item.title = e.getAttribute("title");
			item.endTime = e.getAttribute("endTime");
			item.listingType = e.getAttribute("listingType");
			item.currency = e.getAttribute("currency");
			item.price = number(e, "price");
			item.bidCount = (int) number(e, "bidCount");
			item.highBidder = e.getAttribute("highBidder");
			item.minimumBid = number(e, "minimumBid");
			item.buyItNow = e.hasAttribute("buyItNow") ? number(e, "buyItNow") : null;
			item.shippingService = e.getAttribute("shippingService");
			item.shippingCost = e.hasAttribute("shippingCost") ? number(e, "shippingCost") : null;
			item.shippingType = e.getAttribute("shippingType");
			item.salesTax = number(e, "salesTax");
			item.taxState = e.getAttribute("taxState");
			items.put(item.id, item);
		}
		for (Element e : elements(root, "watch")) {
			watchList.add(e.getAttribute("item"));
		}
		for (Element e : elements(root, "search")) {
			searchNames.put(e.getAttribute("id"), e.getAttribute("name"));
			searchItems.put(e.getAttribute("id"), words(e.getAttribute("items")));
		}
		for (Element e : elements(root, "reminder")) {
			if (!reminders.containsKey(e.getAttribute("section"))) {
				reminders.put(e.getAttribute("section"), new ArrayList<String>());
			}
			reminders.get(e.getAttribute("section")).add(e.getAttribute("item"));
		}
		for (Element e : elements(root, "preferences")) {
			LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();
			for (String type : words(e.getAttribute("types"))) {
				String[] parts = type.split(":");
				types.put(parts[0], parts.length > 1 ? parts[1] : null);
			}
			preferences.put(e.getAttribute("user"), types);
		}
		Element gridElement = (Element) root.getElementsByTagName("grid").item(0);
		grid = gridElement.getTextContent().trim();
		gridLastModified = Long.parseLong(gridElement.getAttribute("lastModified"));
	}

	/** Starts on a free port of 127.0.0.1 and points the app's service URLs at it. */
	public MarketplaceServer start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/auth", handler(new Service() {
			public String answer(HttpExchange ex, String body) {
				return authenticate(body);
			}
		}));
		server.createContext("/notification", handler(new Service() {
			public String answer(HttpExchange ex, String body) throws Exception {
				// While hold is set, every notification call blocks here until a test counts the
				// latch down; eBay's service has no such pause.
				if (hold != null) {
					hold.await();
				}
				return notificationService(ex, body);
			}
		}));
		server.createContext("/trading", handler(new Service() {
			public String answer(HttpExchange ex, String body) {
				return trading(ex, body);
			}
		}));
		server.createContext("/shopping", handler(new Service() {
			public String answer(HttpExchange ex, String body) throws Exception {
				return shippingCosts(query(ex));
			}
		}));
		server.createContext("/addressbook", handler(new Service() {
			public String answer(HttpExchange ex, String body) {
				return soaUser(ex) == null ? soaError(TOKEN_REJECTED, "Invalid token.") : addresses();
			}
		}));
		server.createContext("/findingsettings", handler(new Service() {
			public String answer(HttpExchange ex, String body) {
				return soaUser(ex) == null ? soaError(TOKEN_REJECTED, "Invalid token.") : savedSearches();
			}
		}));
		server.createContext("/finding", handler(new Service() {
			public String answer(HttpExchange ex, String body) {
				// startTimeFrom is only recorded. Every item of the search comes back whatever its
				// start time, where eBay's finding service applies a start-time filter.
				startTimeFrom = text(body, "startTimeFrom");
				return soaUser(ex) == null ? soaError(TOKEN_REJECTED, "Invalid token.") : findItems(text(body, "searchId"));
			}
		}));
		server.createContext("/reminders", handler(new Service() {
			public String answer(HttpExchange ex, String body) {
				return soaUser(ex) == null ? soaError(TOKEN_REJECTED, "Invalid token.") : reminders(body);
			}
		}));
		server.createContext("/grid", new HttpHandler() {
			public void handle(HttpExchange ex) {
				respond(ex, grid, true);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		NetworkManager.BASE_AUTH_URL = base + "/auth";
		NetworkManager.BASE_NOTIFICATION_URL = base + "/notification";
		NetworkManager.BASE_AUTHENTICATED = base + "/trading";
		NetworkManager.BASE_SHOPPING_URL = base + "/shopping";
		NetworkManager.ADDRESS_BOOK_URL = base + "/addressbook";
		NetworkManager.BASE_FINDING_SETTINGS_URL = base + "/findingsettings";
		NetworkManager.BASE_FINDING_URL = base + "/finding";
		NetworkManager.REMINDERS_URL = base + "/reminders";
		NetworkManager.API_GRID_URL = base + "/grid";
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Replaces the grid document; its Last-Modified moves on. */
	public void setGrid(String json) {
		grid = json;
		gridLastModified = Math.max(System.currentTimeMillis() + 1000, gridLastModified + 1000);
	}

	// ---- services ----

	private String authenticate(String body) {
		// Only the one account from the seed can sign in; eBay's service accepts any registered
		// account.
		if (userId.equals(text(body, "userId")) && password.equals(text(body, "password"))) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, userId);
			return "<authenticateResponse xmlns=\"http://www.ebay.com/marketplace/security/v1/services\">"
					+ "<ack>Success</ack><token>" + token + "</token></authenticateResponse>";
		}
		return soaError("11002", "The user ID or password you entered is incorrect.");
	}

	private String notificationService(HttpExchange ex, String body) throws Exception {
		if (soaUser(ex) == null) {
			return soaError(TOKEN_REJECTED, "Invalid token.");
		}
		String operation = header(ex, R.string.operation_name);
		if (!operation.equals(bodyOperation(body))) {
			return soaError("2", "No " + operation + " element in the services namespace");
		}
		String user = text(body, "userid");
		if ("activateUserOnDevice".equals(operation)) {
			activatedUsers.add(user);
		} else if ("setDeviceNotificationPreferences".equals(operation)) {
			LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();
			Matcher m = Pattern.compile("<(?:\\w+:)?preference>(.*?)</(?:\\w+:)?preference>").matcher(body);
			while (m.find()) {
				types.put(text(m.group(1), "notificationEventTypeCode"), text(m.group(1), "value"));
			}
			synchronized (preferences) {
				preferences.put(user, types);
			}
		} else if ("getDeviceNotificationPreferences".equals(operation)) {
			StringBuilder xml = new StringBuilder("<ser:preferences>");
			synchronized (preferences) {
				if (preferences.containsKey(user)) {
					for (Map.Entry<String, String> type : preferences.get(user).entrySet()) {
						xml.append("<ser:preference><ser:notificationEventTypeCode>").append(type.getKey())
								.append("</ser:notificationEventTypeCode>");
						if (type.getValue() != null) {
							xml.append("<ser:properties><ser:name>TimeLeft</ser:name><ser:value>").append(type.getValue())
									.append("</ser:value></ser:properties>");
						}
						xml.append("</ser:preference>");
					}
				}
			}
			return soap("getDeviceNotificationPreferencesResponse", "<ser:ack>Success</ser:ack>" + xml + "</ser:preferences>");
		} else {
			return soaError("2", "Unknown operation " + operation);
		}
		return soap(operation + "Response", "<ser:ack>Success</ser:ack>");
	}

	private String trading(HttpExchange ex, String body) {
		String call = header(ex, R.string.call_name);
		String user = tokens.get(String.valueOf(header(ex, R.string.api_iaf)));
		if (user == null) {
			return tradingError(call, TOKEN_REJECTED, "Invalid IAF token.", "");
		}
		String content = "";
		if ("GetItem".equals(call)) {
			Item item = items.get(text(body, "ItemID"));
			if (item == null) {
				return tradingError(call, "17", "This item cannot be accessed.", "");
			}
			content = itemXml(item, "Item");
		} else if ("GetMyeBayBuying".equals(call)) {
			content = "<WatchList><ItemArray>";
			synchronized (watchList) {
				for (String id : watchList) {
					content += itemXml(items.get(id), "Item");
				}
			}
			content += "</ItemArray></WatchList>";
		} else if ("AddToWatchList".equals(call) || "RemoveFromWatchList".equals(call)) {
			String id = text(body, "ItemID");
			if (!items.containsKey(id)) {
				return tradingError(call, "17", "This item cannot be accessed.", "");
			}
			watchList.remove(id);
			if ("AddToWatchList".equals(call)) {
				watchList.add(id);
			}
			content = "<WatchListCount>" + watchList.size() + "</WatchListCount>";
		} else if ("PlaceOffer".equals(call)) {
			return placeOffer(user, body);
		} else {
			// Only these five calls are served, and any other is answered with error 2; eBay's
			// Trading API has many more calls.
			return tradingError(call, "2", "Unsupported call " + call, "");
		}
		return "<" + call + "Response xmlns=\"urn:ebay:apis:eBLBaseComponents\"><Ack>Success</Ack>" + content
				+ "</" + call + "Response>";
	}

	private String placeOffer(String user, String body) {
		Item item = items.get(text(body, "ItemID"));
		if (item == null) {
			return tradingError("PlaceOffer", "17", "This item cannot be accessed.", "");
		}
		synchronized (item) {
			if ("Purchase".equals(text(body, "Action"))) {
				if (item.buyItNow == null) {
					return tradingError("PlaceOffer", "12302", "This item has no Buy It Now price.", "");
				}
				item.price = item.buyItNow;
				item.highBidder = user;
				item.endTime = timestamp(new Date());
			} else {
				double bid = Double.parseDouble(text(body, "MaxBid"));
				if (bid < item.minimumBid) {
					return tradingError("PlaceOffer", "12210", "Your bid must be at least "
							+ money(item.minimumBid) + ".", sellingStatus(item));
				}
				item.price = bid;
				item.bidCount++;
				item.highBidder = user;
				// The next minimum is the bid plus 5%, rounded up to the cent: a bid of 25.00
				// gives ceil(2625)/100 = 26.25. eBay instead sets the next minimum from its
				// bid-increment table for the price band.
				item.minimumBid = Math.ceil(bid * 105) / 100;
			}
			return "<PlaceOfferResponse xmlns=\"urn:ebay:apis:eBLBaseComponents\"><Ack>Success</Ack>"
					+ sellingStatus(item) + "</PlaceOfferResponse>";
		}
	}

	private String shippingCosts(Map<String, String> query) {
		// The answer depends only on ItemID and ignores any destination in the query; eBay's
		// GetShippingCosts prices by destination when one is given.
		Item item = items.get(query.get("ItemID"));
		if (item == null) {
			return tradingError("GetShippingCosts", "10.12", "Invalid item ID.", "");
		}
		if (item.shippingCost == null) {
			return tradingError("GetShippingCosts", "16000", "This item is for local pickup only.", "");
		}
		return "<GetShippingCostsResponse xmlns=\"urn:ebay:apis:eBLBaseComponents\"><Ack>Success</Ack>"
				+ "<ShippingCostSummary><ShippingServiceName>" + escape(item.shippingService) + "</ShippingServiceName>"
				+ "<ShippingType>" + item.shippingType + "</ShippingType>"
				+ price("ShippingServiceCost", item.currency, item.shippingCost) + "</ShippingCostSummary>"
				+ "</GetShippingCostsResponse>";
	}

	private String addresses() {
		return "<getAddressesResponse xmlns=\"http://www.ebay.com/marketplace/mobile/v1/services\"><ack>Success</ack>"
				+ "<userAddress><addressId>1</addressId><addressType>Shipping</addressType>"
				+ "<addressStatus>DEFAULT</addressStatus><address><postalCode>" + postalCode + "</postalCode>"
				+ "<country>" + country + "</country></address></userAddress></getAddressesResponse>";
	}

	private String savedSearches() {
		StringBuilder xml = new StringBuilder("<retrieveFavoriteSearchWithAttributesResponse "
				+ "xmlns=\"http://www.ebay.com/marketplace/search/v1/services\"><ack>Success</ack>");
		for (Map.Entry<String, String> search : searchNames.entrySet()) {
			xml.append("<favoriteSearchRecordWithAttributesResponse><searchId>").append(search.getKey())
					.append("</searchId><searchName>").append(escape(search.getValue()))
					.append("</searchName><emailMe>false</emailMe><searchFrequency>Daily</searchFrequency>")
					.append("</favoriteSearchRecordWithAttributesResponse>");
		}
		return xml.append("</retrieveFavoriteSearchWithAttributesResponse>").toString();
	}

	private String findItems(String searchId) {
		List<String> found = searchItems.get(searchId);
		if (found == null) {
			return soaError("100", "The saved search " + searchId + " does not exist.");
		}
		StringBuilder xml = new StringBuilder("<findItemsForFavoriteSearchResponse "
				+ "xmlns=\"http://www.ebay.com/marketplace/search/v1/services\"><ack>Success</ack>"
				+ "<searchResult count=\"" + found.size() + "\">");
		for (String id : found) {
			Item item = items.get(id);
			xml.append("<item><itemId>").append(item.id).append("</itemId><title>").append(escape(item.title))
					.append("</title><sellingStatus>").append(price("convertedCurrentPrice", item.currency, item.price))
					.append("<bidCount>").append(item.bidCount).append("</bidCount></sellingStatus><listingInfo>")
					.append("<listingType>").append(item.listingType).append("</listingType><endTime>")
					.append(item.endTime).append("</endTime></listingInfo></item>");
		}
		return xml.append("</searchResult></findItemsForFavoriteSearchResponse>").toString();
	}

	/** The sections the request selects, for the user it names. */
	private String reminders(String body) {
		if (!userId.equals(text(body, "userID"))) {
			return soaError("21916951", "The user " + text(body, "userID") + " was not found.");
		}
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, List<String>> section : reminders.entrySet()) {
			if (!body.contains("." + section.getKey() + "<")) {
				continue;
			}
			xml.append("<").append(section.getKey()).append(">");
			for (String id : section.getValue()) {
				Item item = items.get(id);
				xml.append("<item><itemId>").append(item.id).append("</itemId><title>").append(escape(item.title))
						.append("</title>").append(price("currentPrice", item.currency, item.price)).append("</item>");
			}
			xml.append("</").append(section.getKey()).append(">");
		}
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<getRemindersResponse xmlns=\"http://www.ebay.com/marketplace/mobileor/v1/services\"><ack>Success</ack>"
				+ xml + "</getRemindersResponse></soapenv:Body></soapenv:Envelope>";
	}

	// ---- XML pieces ----

	private String itemXml(Item item, String tag) {
		StringBuilder xml = new StringBuilder("<" + tag + ">");
		if (item.buyItNow != null) {
			xml.append(price("BuyItNowPrice", item.currency, item.buyItNow));
		}
		xml.append("<ItemID>").append(item.id).append("</ItemID><ListingDetails>");
		if (item.buyItNow != null && item.bidCount == 0) {
			xml.append("<BuyItNowAvailable>true</BuyItNowAvailable>");
		}
		xml.append("<EndTime>").append(item.endTime).append("</EndTime></ListingDetails><ListingType>")
				.append(item.listingType).append("</ListingType>").append(sellingStatus(item)).append("<ShippingDetails>");
		if (item.salesTax > 0) {
			xml.append("<SalesTax><SalesTaxPercent>").append(item.salesTax).append("</SalesTaxPercent><SalesTaxState>")
					.append(item.taxState).append("</SalesTaxState></SalesTax>");
		}
		if (item.shippingCost != null) {
			xml.append("<ShippingServiceOptions><ShippingService>").append(escape(item.shippingService))
					.append("</ShippingService>").append(price("ShippingServiceCost", item.currency, item.shippingCost))
					.append("</ShippingServiceOptions><ShippingType>").append(item.shippingType).append("</ShippingType>");
		} else {
			xml.append("<ShippingType>NotSpecified</ShippingType>");
		}
		return xml.append("</ShippingDetails><Title>").append(escape(item.title)).append("</Title></").append(tag)
				.append(">").toString();
	}

	private String sellingStatus(Item item) {
		String xml = "<SellingStatus><BidCount>" + item.bidCount + "</BidCount>"
				+ price("ConvertedCurrentPrice", item.currency, item.price);
		if (item.highBidder.length() > 0) {
			xml += "<HighBidder><UserID>" + item.highBidder + "</UserID></HighBidder>";
		}
		if (item.minimumBid > 0) {
			xml += price("MinimumToBid", item.currency, item.minimumBid);
		}
		return xml + "</SellingStatus>";
	}

	private static String price(String tag, String currency, double value) {
		return "<" + tag + " currencyID=\"" + currency + "\">" + money(value) + "</" + tag + ">";
	}

	private static String soap(String element, String content) {
		return "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
				+ "xmlns:ser=\"" + MOBILE_SERVICES + "\"><soap:Body><ser:" + element + ">"
				+ content + "</ser:" + element + "></soap:Body></soap:Envelope>";
	}

	private static String soaError(String id, String message) {
		return "<errorMessage xmlns=\"http://www.ebay.com/marketplace/services\"><error><errorId>" + id
				+ "</errorId><domain>Marketplace</domain><severity>Error</severity><message>" + escape(message)
				+ "</message></error></errorMessage>";
	}

	private static String tradingError(String call, String code, String message, String extra) {
		return "<" + call + "Response xmlns=\"urn:ebay:apis:eBLBaseComponents\"><Ack>Failure</Ack><Errors>"
				+ "<ShortMessage>" + escape(message) + "</ShortMessage><LongMessage>" + escape(message)
				+ "</LongMessage><ErrorCode>" + code + "</ErrorCode><SeverityCode>Error</SeverityCode></Errors>"
				+ extra + "</" + call + "Response>";
	}

	// ---- plumbing ----

	private interface Service {
		String answer(HttpExchange ex, String body) throws Exception;
	}

	private HttpHandler handler(final Service service) {
		return new HttpHandler() {
			public void handle(HttpExchange ex) {
				String answer;
				calls.add(ex.getRequestURI().getPath() + " " + header(ex, R.string.call_name) + " " + header(ex, R.string.operation_name));
				try {
					InputStream in = ex.getRequestBody();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						body.write(buffer, 0, n);
					}
					answer = service.answer(ex, body.toString("UTF-8"));
				} catch (Exception e) {
					answer = soaError("1", "Stand-in failure: " + e);
				}
				respond(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer, false);
			}
		};
	}

	private void respond(HttpExchange ex, String content, boolean grid) {
		try {
			byte[] data = content.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", grid ? "application/json" : "text/xml; charset=UTF-8");
			if (grid) {
				SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				http.setTimeZone(TimeZone.getTimeZone("GMT"));
				ex.getResponseHeaders().set("Last-Modified", http.format(new Date(gridLastModified)));
			}
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(200, head ? -1 : data.length);
			if (!head) {
				OutputStream out = ex.getResponseBody();
				out.write(data);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private String header(HttpExchange ex, int nameId) {
		return ex.getRequestHeaders().getFirst(context.getString(nameId));
	}

	/** The user of the token a service-oriented call carries, or null for one not issued here. */
	private String soaUser(HttpExchange ex) {
		return tokens.get(String.valueOf(header(ex, R.string.iaftoken)));
	}

	private static Map<String, String> query(HttpExchange ex) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	/** The text of the first element with this local name, whatever its prefix. */
	static String text(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&") : null;
	}

	/** The local name of the SOAP body's first element when it is in the mobile services namespace. */
	private static String bodyOperation(String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node element = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)))
				.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
		return MOBILE_SERVICES.equals(element.getNamespaceURI()) ? element.getLocalName() : null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static String timestamp(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	private static double number(Element e, String name) {
		return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : 0;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.trim().split("\\s+")) {
			if (word.length() > 0) {
				words.add(word);
			}
		}
		return words;
	}

	private static List<Element> elements(Element root, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}
}
