/*
 * Unit checks of the data rules the screens rely on: next bid price, buy-now availability, push
 * event codes, preference code round trips, choice of default shipping address and grid flags.
 * Items are built from small XML fragments wrapped in an Item element.
 */
package com.ebay.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.NotificationType;
import com.ebay.glance.data.PayloadData;
import com.ebay.glance.data.ShippingHandler;
import com.ebay.glance.data.model.APIGrid;
import com.ebay.glance.library.notifications.NotificationItem;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on that the job tests leave untaken. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static NotificationItem item(String xml) {
		return new NotificationItem(9, "me", "<Item>" + xml + "</Item>");
	}

	private static NotificationItem auction(int bids, String current, String minimum) {
		return item("<BidCount>" + bids + "</BidCount><ConvertedCurrentPrice currencyID=\"USD\">" + current
				+ "</ConvertedCurrentPrice><MinimumToBid currencyID=\"USD\">" + minimum + "</MinimumToBid>");
	}

	@Test
	public void nextBid() {
		// With no bids, the next bid is the larger of current and minimum: 20 against 18 gives 20,
		// and against 22 gives 22.
		assertEquals(20.0f, auction(0, "20.00", "18.00").getNextBidPriceValue(), 0.001f);
		assertEquals(22.0f, auction(0, "20.00", "22.00").getNextBidPriceValue(), 0.001f);
		// With bids, a minimum of 20.50 over a current price of 20 gives 21, and a minimum of 22
		// gives 22.
		assertEquals(21.0f, auction(2, "20.00", "20.50").getNextBidPriceValue(), 0.001f);
		assertEquals(22.0f, auction(2, "20.00", "22.00").getNextBidPriceValue(), 0.001f);

		Locale locale = Locale.getDefault();
		// A German default locale writes decimals with a comma; parsing and the dollar format must
		// not follow it.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(21.0f, auction(2, "20.00", "20.50").getNextBidPriceValue(), 0.001f);
			assertEquals("$20.00", auction(2, "20.00", "20.50").getCurrentPrice());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void buyNow() {
		// Fixed price can be bought unless AutoPay is set; an auction only when BuyItNowAvailable
		// is true.
		assertTrue(item("<ListingType>FixedPriceItem</ListingType>").canBuyNow());
		assertFalse(item("<ListingType>FixedPriceItem</ListingType><AutoPay>true</AutoPay>").canBuyNow());
		assertTrue(item("<ListingType>Chinese</ListingType><BuyItNowAvailable>true</BuyItNowAvailable>").canBuyNow());
		assertFalse(item("<ListingType>Chinese</ListingType>").canBuyNow());
	}

	@Test
	public void pushEventCodes() {
		Bundle extras = new Bundle();
		extras.putString("evt", "OUTBID");
		// Known event codes map to their numbers, and an unknown code falls back to 1.
		assertEquals(9, new PayloadData(extras).getNotificationEvent());
		extras.putString("evt", "M2MMSGHDR");
		assertEquals(10, new PayloadData(extras).getNotificationEvent());
		extras.putString("evt", "SOMETHING_NEW");
		assertEquals(1, new PayloadData(extras).getNotificationEvent());
	}

	@Test
	public void preferenceCodesRoundTrip() {
		for (NotificationType type : NotificationType.values()) {
			// Each type's preference code maps back to the same type; an unknown code gives null.
			assertEquals(type, NotificationType.typeFromValue(NotificationType.valueFromType(type)));
		}
		assertNull(NotificationType.typeFromValue("SOMETHING_NEW"));
	}

	private static String address(String status, String postalCode, String country) {
		return "<userAddress><addressType>Shipping</addressType><addressStatus>" + status + "</addressStatus><address>"
				+ "<postalCode>" + postalCode + "</postalCode>" + country + "</address></userAddress>";
	}

	@Test
	public void defaultShippingAddress() {
		Context context = RuntimeEnvironment.getApplication();
		// The DEFAULT address beats an ACTIVE one listed before it, and its postal code 95125 is
		// saved.
		assertTrue(ShippingHandler.saveDefaultAddress(context, "<getAddressesResponse>"
				+ address("ACTIVE", "10001", "<country>US</country>")
				+ address("DEFAULT", "95125", "<country>US</country>") + "</getAddressesResponse>"));
		assertEquals("95125", DataManager.getStringPreference(context, DataManager.USER_POSTAL_CODE));

		// A default address without a country element is rejected.
		assertFalse(ShippingHandler.saveDefaultAddress(context, "<getAddressesResponse>"
				+ address("DEFAULT", "60601", "") + "</getAddressesResponse>"));
	}

	@Test
	public void gridWithoutSegmentationValuesKeepsItsFlags() {
		// The flags survive when testSegmentationValues is absent and the bucket stays 0; with a
		// list of [7] the bucket is 1.
		APIGrid grid = new APIGrid("{\"IsCurrentVersion\":true,\"BlockSavedSearch\":true}");
		assertTrue(grid.IsCurrentVersion);
		assertTrue(grid.BlockSavedSearch);
		assertEquals(0, grid.TestActiveBucket);
		assertEquals(1, new APIGrid("{\"testSegmentationValues\":[7]}").TestActiveBucket);
	}
}
