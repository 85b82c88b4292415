/*
 * Checks the billing manager against IabHelper's in-test state: catalogue prices, purchase
 * verification, refusal of altered purchases or purchases from another device, and restoring owned
 * purchases. A delivered purchase shows up as a ConsumePurchase line from the core and leaves the
 * owned list. IabHelper.markPaid makes the next purchase of that sku succeed, and reset clears
 * that state before each test.
 */
package com.obsavik.util;

import static com.obsavik.util.GooglePlayBillingManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.meldebex.happyhotel.AppTest;
import com.obsavik.billing_util.*;

import java.util.*;

import org.junit.*;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends AppTest
{
	@Before
	public void clear()
	{
		// JUnit runs this after AppTest's launch, so the reset follows the activity's start.
		IabHelper.reset();
	}

	/** What the billing service still holds as owned and unconsumed. */
	static List<Purchase> owned()
	{
		List<Purchase> cList = new ArrayList<Purchase>();
		// The list is returned as soon as the call returns, so only purchases reported during the
		// call itself are counted.
		new IabHelper(null, null).queryInventoryAsync((r, cInv) -> cList.addAll(cInv.getAllPurchases()));
		return cList;
	}

	/** A purchase paid with the service whose answer never reached the app. */
	static Purchase paid(String szSku)
	{
		IabHelper.markPaid(szSku);
		Purchase[] acPurchase = new Purchase[1];
		// The device's UDID goes in as the purchase payload, which ties the purchase to this
		// device. The result is read right after the call, so it stays null unless the listener
		// ran inside it.
		new IabHelper(null, null).launchPurchaseFlow(null, szSku, 1, (r, p) -> acPurchase[0] = p, UrlManager.GetUDID());
		return acPurchase[0];
	}

	static List<String> consumed()
	{
		return core("ConsumePurchase(");
	}

	@Test
	public void pricesComeFromTheCatalogue()
	{
		assertTrue(IsProductInformationQueried());
		assertEquals("$4.99", GetProductPrice(NativeMain.GetGooglePlayItemString(1)));
		// A sku missing from the catalogue has no price.
		assertNull(GetProductPrice("gold_10"));
	}

	@Test
	public void onlyAPaidPurchaseIsVerifiedConsumedAndDelivered()
	{
		TryPurchase("diamonds_100");
		idle();
		// An unpaid attempt consumes and delivers nothing.
		assertTrue(consumed().isEmpty());
		IabHelper.markPaid("diamonds_100");
		TryPurchase("diamonds_100");
		idle();
		List<String> cLines = consumed();
		assertEquals(1, cLines.size());
		String szLine = cLines.get(0);
		int nComma = szLine.lastIndexOf(", ");
		// "ConsumePurchase(" is 16 characters long, so the JSON runs from there up to the last ",
		// ". The signature runs from after that separator up to the closing parenthesis.
		String szJson = szLine.substring(16, nComma);
		assertEquals("diamonds_100", GetProductID(szJson));
		assertTrue(Verify(szJson, szLine.substring(nComma + 2, szLine.length() - 1), NativeMain.GetGooglePlayPublicKey()));
		assertTrue(owned().isEmpty());
	}

	@Test
	public void aTamperedPurchaseOrOneOfAnotherDeviceIsRefused() throws Exception
	{
		Purchase cPurchase = paid("diamonds_550");
		String szJson = cPurchase.getOriginalJson(), szSig = cPurchase.getSignature();
		// Swapping the first character guarantees the signature differs. The next call keeps the
		// old signature but changes the product in the JSON; both must be refused.
		OnPurchaseProduct(new Purchase(szJson, (szSig.startsWith("A") ? "B" : "A") + szSig.substring(1)));
		OnPurchaseProduct(new Purchase(szJson.replace("diamonds_550", "diamonds_1200"), szSig));
		// The same account restores it on another device.
		Settings.Secure.putString(m_cActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		QueryPurchasedProducts();
		idle();
		assertTrue(consumed().isEmpty());
		assertEquals(1, owned().size());
	}

	@Test
	public void restoringDeliversEachOwnedPurchaseOnceBeforeAndAfterSetup()
	{
		paid("diamonds_100");
		paid("diamonds_550");
		QueryPurchasedProducts();
		idle();
		List<String> cLines = consumed();
		assertEquals(2, cLines.size());
		assertTrue(cLines.get(0).contains("diamonds_100") && cLines.get(1).contains("diamonds_550"));
		// A start whose setup has not answered yet: Initialize has set the activity, the helper is not set.
		Release();
		s_cMaster = m_cActivity;
		paid("diamonds_1200");
		QueryPurchasedProducts();
		idle();
		// Without a helper the query delivers nothing. The requery sets billing up and then
		// delivers the pending purchase.
		assertEquals(2, consumed().size());
		RequeryProductInformation();
		idle();
		cLines = consumed();
		assertEquals(3, cLines.size());
		assertTrue(cLines.get(2).contains("diamonds_1200"));
		assertTrue(owned().isEmpty());
	}

	@Test
	public void productIdAndReceivedDiamondsDialog()
	{
		assertEquals("diamonds_100", GetProductID("{\"productId\":\"diamonds_100\"}"));
		// A JSON without productId gives "", and one that fails to parse gives null.
		assertEquals("", GetProductID("{}"));
		assertNull(GetProductID("{"));
		DisplayReceivedDiamonds("You got 100", "Diamonds", "OK");
		idle();
		AlertDialog cDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(cDialog.isShowing());
		assertEquals("Diamonds", shadowOf(cDialog).getTitle());
		assertEquals("You got 100", shadowOf(cDialog).getMessage());
		assertEquals("OK", cDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}
}
