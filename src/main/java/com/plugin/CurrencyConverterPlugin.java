/*
 * Converts an amount between two currencies by posting the request to a fixed HTTP quote page and
 * scraping the rate and the result out of the returned HTML. execute checks the FROM and TO codes
 * against the static currencies table and checks that AMOUNT is numeric. It then hands a form map
 * to doPost and slices the response text between fixed markers. The same table feeds
 * getPluginDescription, which lists every supported code, and main runs one EUR to USD conversion
 * of 50.00 as a manual check.
 */
package com.plugin;

import com.google.common.collect.ImmutableMap;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.util.log.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Currency Converter plugin
 * 
 */
@SuppressWarnings({"serial"})
public class CurrencyConverterPlugin extends PluginBase {
	private static final long serialVersionUID = 1L;

	/**
	 * This main method is a test harness
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		// Raw HashMap so the harness can call the raw-typed execute; its three keys are the ones
		// getInboundArgumentNames lists.
		HashMap hm = new HashMap();
		hm.put("FROM", "EUR");
		hm.put("TO", "USD");
		hm.put("AMOUNT", "50.00");

		try {
			// A fresh instance is enough, since execute reads only its arguments and the static
			// currencies table.
			CurrencyConverterPlugin tp = new CurrencyConverterPlugin();
			hm = tp.execute(hm);
			Log.debug(CurrencyConverterPlugin.class, "CONVERTED_AMOUNT: " + hm.get("CONVERTED_AMOUNT"));
		} catch (BridgeGateException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Return a text description of what the plugin does
	 */
	public String getPluginDescription() {
		// Appends one line per currency to the localized text, in the table's insertion order,
		// which Guava's ImmutableMap keeps; e.g. the AED entry adds "AED", two spaces, its padded
		// label and a newline.
		String description = LocalizedText.getLocalizedString("PLUGIN_DESCRIPTION_CURRENCY_CONVERTER");
		Iterator it = currencies.keySet().iterator();
		while (it.hasNext()) {
			String symbol = (String) it.next();
			description += symbol + "  " + currencies.get(symbol) + "\n";
		}

		return description;
	}

	// Returns RATE and CONVERTED_AMOUNT as strings cut from the page; no conversion arithmetic is
	// done locally.
	@Override
	@SuppressWarnings({"unchecked"})
	public HashMap execute(HashMap args) throws BridgeGateException {

		// A null map is rejected up front; a missing key instead shows up as a null value in the
		// checks below.
		if (args == null) {
			throw new BridgeGateException("Missing args");
		}

		String from = (String) args.get("FROM");
		String to = (String) args.get("TO");
		String amount = (String) args.get("AMOUNT");

		double amountAsDouble = 0.0;
		// Both codes must be keys of the currencies table. The message is the encoded
		// CURRENCY_PLUGIN_ERR1 key followed by the bad code, which reads "null" when the argument
		// is absent. FROM is checked first, so when both are bad only FROM is reported.
		if (from == null || currencies.get(from) == null) {
			throw new BridgeGateException(LocalizedText.encodeKey("CURRENCY_PLUGIN_ERR1") + from);
		} else if (to == null || currencies.get(to) == null) {
			throw new BridgeGateException(LocalizedText.encodeKey("CURRENCY_PLUGIN_ERR1") + to);
		}
		// The parsed value only serves to reject non-numeric text; the amount is posted as the
		// string given, so "50.00" goes out unchanged.
		try {
			amountAsDouble = Double.parseDouble(amount);
		} catch (NumberFormatException e) {
			throw new BridgeGateException(LocalizedText.encodeKey("CURRENCY_PLUGIN_ERR2") + amount);
		}

		// The quote page receives the amount, the target code and the source code as form fields
		// a, t and s.
		String strUrl = "http://quote.yahoo.com/m5";
		final HashMap formData = new HashMap();
		formData.put("a", amount);
		formData.put("t", to);
		formData.put("s", from);
		String html = doPost(strUrl, formData);

		// A new map on each call; no state is shared between calls apart from the static table.
		final HashMap returnMap = new HashMap();
		// The result table is found by its exact opening tag, and a match is accepted only at an
		// offset above zero. When it is not accepted, only CONVERTED_AMOUNT is set, to "NA", and
		// no RATE key is returned.
		if (html.indexOf("<table border=1 cellpadding=2 cellspacing=0>") > 0) {
			// Adding 44, the length of the opening tag, skips past it; the text is then cut at the
			// first closing table tag.
			String table = html.substring(html.indexOf("<table border=1 cellpadding=2 cellspacing=0>") + 44);
			table = table.substring(0, table.indexOf("</table>"));
			// The rate is the text of the first td cell, and the converted amount is the first
			// bold text after it; e.g. for a fragment <td>1.5</td><td><b>75.00</b> the rate is 1.5
			// and the amount 75.00.
			table = table.substring(table.indexOf("<td>") + 4);
			String rate = table.substring(0, table.indexOf("</td>"));
			table = table.substring(table.indexOf("<b>") + 3);
			String convertedAmount = table.substring(0, table.indexOf("</b>"));
			// Thousands separators are removed so the values read as plain numbers, e.g.
			// "1,234.56" becomes "1234.56"; as a regex the comma matches itself literally.
			rate = rate.replaceAll(",", "");
			returnMap.put("RATE", rate);
			convertedAmount = convertedAmount.replaceAll(",", "");
			returnMap.put("CONVERTED_AMOUNT", convertedAmount);
		} else {
			returnMap.put("CONVERTED_AMOUNT", "NA");
		}

		return returnMap;
	}

	/**
	 * Returns a list of the Strings that the return HashMap will contain
	 */
	public ArrayList getOutboundMapNames() {

		// Both keys are listed, though RATE is present only when the result table was found.
		final ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("CONVERTED_AMOUNT");
		outboundMapNames.add("RATE");
		return outboundMapNames;
	}

	/**
	 * Returns a list of the Strings that are needed as arguments to execute() in the HashMap
	 */
	public ArrayList getInboundArgumentNames() {

		// These are the keys execute reads; FROM and TO must also be keys of the currencies table.
		final ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("FROM");
		inboundArgumentNames.add("TO");
		inboundArgumentNames.add("AMOUNT");
		return inboundArgumentNames;
	}

	/**
	 * Posts against the url passed in and returns string
	 */
	public static String doPost(final String strUrl, final HashMap formData) {
		// Response lines are joined with no separator, since readLine drops line endings; execute
		// then searches this single string.
		final StringBuffer retVal = new StringBuffer();

		try {
			String data = "";

			// Builds a URL-encoded key=value& pair for each entry, in the map's iteration order,
			// which a HashMap does not fix; e.g. {a=50.00, t=USD, s=EUR} can give
			// a=50.00&t=USD&s=EUR&.
			Iterator it = formData.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = (String) formData.get(key);
				data += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&";
			}
			// Drops the trailing ampersand. With an empty map, data is empty and substring(0, -1)
			// throws; the catch below turns that into a BridgeGateException, as it does for an
			// encoding error on a null value.
			data = data.substring(0, data.length() - 1); // chop the last &
			// send data
			final URL url = new URL(strUrl);
			// openConnection only prepares the connection; nothing is sent until the streams are
			// used.
			final URLConnection conn = url.openConnection();
			// Output must be enabled before getOutputStream is called; for an HTTP URL this makes
			// the request a POST carrying the encoded body.
			conn.setDoOutput(true);
			try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
				wr.write(data);
				wr.flush();
			}

			// get the response
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				String str;
				while ((str = rd.readLine()) != null) {
					retVal.append(str);
				}
			}
		} catch (Exception e) {
			throw new BridgeGateException("Unable to post to " + strUrl + ": " + e);
		}

		return retVal.toString();
	}

	// Maps each supported three-letter code to a display label; execute uses only the keys for
	// validation, and getPluginDescription prints both. The builder keeps insertion order and
	// produces an immutable map, and a duplicate key would make build() throw.
	static Map<String, String> currencies = new ImmutableMap.Builder<String, String>()
			.put("AED", "United Arab Emirates Dirham - AED                             ")
			.put("AFN", "Afghanistan Afghanis - AFA                                    ")
			.put("ALL", "Albania Lek - ALL                                             ")
			.put("AMD", "Armenia Dram - AMD                                            ")
			.put("ANG", "Netherlands Antilles Guilder - ANG                            ")
			.put("AOA", "Angola Kwanza - AOA                                           ")
			.put("ARS", "Argentina Peso - ARS                                          ")
			.put("AUD", "Australia Dollar - AUD                                        ")
			.put("AWG", "Aruba Guilder - AWG                                           ")
			.put("AZN", "Azerbaijan New Manat - AZN                                    ")
			.put("BAM", "Bosnia and Herzegovina Convertible Marka - BAM                ")
			.put("BBD", "Barbados Dollar - BBD                                         ")
			.put("BDT", "Bangladesh Taka - BDT                                         ")
			.put("BGN", "Bulgaria Lev - BGN                                            ")
			.put("BHD", "Bahrain Dinar - BHD                                           ")
			.put("BIF", "Burundi Franc - BIF                                           ")
			.put("BMD", "Bermuda Dollar - BMD                                          ")
			.put("BND", "Brunei Darussalam Dollar - BND                                ")
			.put("BOB", "Bolivia Boliviano - BOB                                       ")
			.put("BRL", "Brazil Real - BRL                                             ")
			.put("BSD", "Bahamas Dollar - BSD                                          ")
			.put("BTN", "Bhutan Ngultrum - BTN                                         ")
			.put("BWP", "Botswana Pula - BWP                                           ")
			.put("BYR", "Belarus Ruble - BYR                                           ")
			.put("BZD", "Belize Dollar - BZD                                           ")
			.put("CAD", "Canada Dollar - CAD                                           ")
			.put("CDF", "Congo/Kinshasa Franc - CDF                                    ")
			.put("CHF", "Switzerland Franc - CHF                                       ")
			.put("CLP", "Chile Peso - CLP                                              ")
			.put("CNY", "China Yuan Renminbi - CNY                                     ")
			.put("COP", "Colombia Peso - COP                                           ")
			.put("CRC", "Costa Rica Colon - CRC                                        ")
			.put("CUC", "Cuba Convertible Peso - CUC                                   ")
			.put("CUP", "Cuba Peso - CUP                                               ")
			.put("CVE", "Cape Verde Escudo - CVE                                       ")
			.put("CZK", "Czech Republic Koruna - CZK                                   ")
			.put("DJF", "Djibouti Franc - DJF                                          ")
			.put("DKK", "Denmark Krone - DKK                                           ")
			.put("DOP", "Dominican Republic Peso - DOP                                 ")
			.put("DZD", "Algeria Dinar - DZD                                           ")
			.put("EGP", "Egypt Pound - EGP                                             ")
			.put("ERN", "Eritrea Nakfa - ERN                                           ")
			.put("ETB", "Ethiopia Birr - ETB                                           ")
			.put("EUR", "Euro Member Countries - EUR                                   ")
			.put("FJD", "Fiji Dollar - FJD                                             ")
			.put("FKP", "Falkland Islands (Malvinas) Pound - FKP                       ")
			.put("GBP", "United Kingdom Pound - GBP                                    ")
			.put("GEL", "Georgia Lari - GEL                                            ")
			.put("GGP", "Guernsey Pound - GGP                                          ")
			.put("GHS", "Ghana Cedi - GHS                                              ")
			.put("GIP", "Gibraltar Pound - GIP                                         ")
			.put("GMD", "Gambia Dalasi - GMD                                           ")
			.put("GNF", "Guinea Franc - GNF                                            ")
			.put("GTQ", "Guatemala Quetzal - GTQ                                       ")
			.put("GYD", "Guyana Dollar - GYD                                           ")
			.put("HKD", "Hong Kong Dollar - HKD                                        ")
			.put("HNL", "Honduras Lempira - HNL                                        ")
			.put("HRK", "Croatia Kuna - HRK                                            ")
			.put("HTG", "Haiti Gourde - HTG                                            ")
			.put("HUF", "Hungary Forint - HUF                                          ")
			.put("IDR", "Indonesia Rupiah - IDR                                        ")
			.put("ILS", "Israel Shekel - ILS                                           ")
			.put("IMP", "Isle of Man Pound - IMP                                       ")
			.put("INR", "India Rupee - INR                                             ")
			.put("IQD", "Iraq Dinar - IQD                                              ")
			.put("IRR", "Iran Rial - IRR                                               ")
			.put("ISK", "Iceland Krona - ISK                                           ")
			.put("JEP", "Jersey Pound - JEP                                            ")
			.put("JMD", "Jamaica Dollar - JMD                                          ")
			.put("JOD", "Jordan Dinar - JOD                                            ")
			.put("JPY", "Japan Yen - JPY                                               ")
			.put("KES", "Kenya Shilling - KES                                          ")
			.put("KGS", "Kyrgyzstan Som - KGS                                          ")
			.put("KHR", "Cambodia Riel - KHR                                           ")
			.put("KMF", "Comoros Franc - KMF                                           ")
			.put("KPW", "Korea (North) Won - KPW                                       ")
			.put("KRW", "Korea (South) Won - KRW                                       ")
			.put("KWD", "Kuwait Dinar - KWD                                            ")
			.put("KYD", "Cayman Islands Dollar - KYD                                   ")
			.put("KZT", "Kazakhstan Tenge - KZT                                        ")
			.put("LAK", "Laos Kip - LAK                                                ")
			.put("LBP", "Lebanon Pound - LBP                                           ")
			.put("LKR", "Sri Lanka Rupee - LKR                                         ")
			.put("LRD", "Liberia Dollar - LRD                                          ")
			.put("LSL", "Lesotho Loti - LSL                                            ")
			.put("LYD", "Libya Dinar - LYD                                             ")
			.put("MAD", "Morocco Dirham - MAD                                          ")
			.put("MDL", "Moldova Leu - MDL                                             ")
			.put("MGA", "Madagascar Ariary - MGA                                       ")
			.put("MKD", "Macedonia Denar - MKD                                         ")
			.put("MMK", "Myanmar (Burma) Kyat - MMK                                    ")
			.put("MNT", "Mongolia Tughrik - MNT                                        ")
			.put("MOP", "Macau Pataca - MOP                                            ")
			.put("MRO", "Mauritania Ouguiya - MRO                                      ")
			.put("MUR", "Mauritius Rupee - MUR\"                                       ")
			.put("MVR", "Maldives (Maldive Islands) Rufiyaa - MVR                      ")
			.put("MWK", "Malawi Kwacha - MWK                                           ")
			.put("MXN", "Mexico Peso - MXN                                             ")
			.put("MYR", "Malaysia Ringgit - MYR                                        ")
			.put("MZN", "Mozambique Metical - MZN                                      ")
			.put("NAD", "Namibia Dollar - NAD                                          ")
			.put("NGN", "Nigeria Naira - NGN                                           ")
			.put("NIO", "Nicaragua Cordoba - NIO                                       ")
			.put("NOK", "Norway Krone - NOK                                            ")
			.put("NPR", "Nepal Rupee - NPR                                             ")
			.put("NZD", "New Zealand Dollar - NZD                                      ")
			.put("OMR", "Oman Rial - OMR                                               ")
			.put("PAB", "Panama Balboa - PAB                                           ")
			.put("PEN", "Peru Nuevo Sol - PEN                                          ")
			.put("PGK", "Papua New Guinea Kina - PGK                                   ")
			.put("PHP", "Philippines Peso - PHP                                        ")
			.put("PKR", "Pakistan Rupee - PKR                                          ")
			.put("PLN", "Poland Zloty - PLN                                            ")
			.put("PYG", "Paraguay Guarani - PYG                                        ")
			.put("QAR", "Qatar Riyal - QAR                                             ")
			.put("RON", "Romania New Leu - RON                                         ")
			.put("RSD", "Serbia Dinar - RSD                                            ")
			.put("RUB", "Russia Ruble - RUB                                            ")
			.put("RWF", "Rwanda Franc - RWF                                            ")
			.put("SAR", "Saudi Arabia Riyal - SAR                                      ")
			.put("SBD", "Solomon Islands Dollar - SBD                                  ")
			.put("SCR", "Seychelles Rupee - SCR                                        ")
			.put("SDG", "Sudan Pound - SDG                                             ")
			.put("SEK", "Sweden Krona - SEK                                            ")
			.put("SGD", "Singapore Dollar - SGD                                        ")
			.put("SHP", "Saint Helena Pound - SHP                                      ")
			.put("SLL", "Sierra Leone Leone - SLL                                      ")
			.put("SOS", "Somalia Shilling - SOS                                        ")
			.put("SPL", "Seborga Luigino - SPL                                         ")
			.put("SRD", "Suriname Dollar - SRD                                         ")
			.put("STD", "São Tomé and Príncipe Dobra - STD                             ")
			.put("SVC", "El Salvador Colon - SVC                                       ")
			.put("SYP", "Syria Pound - SYP                                             ")
			.put("SZL", "Swaziland Lilangeni - SZL                                     ")
			.put("THB", "Thailand Baht - THB                                           ")
			.put("TJS", "Tajikistan Somoni - TJS                                       ")
			.put("TMT", "Turkmenistan Manat - TMT                                      ")
			.put("TND", "Tunisia Dinar - TND                                           ")
			.put("TOP", "Tonga Pa'anga - TOP                                           ")
			.put("TRY", "Turkey Lira - TRY                                             ")
			.put("TTD", "Trinidad and Tobago Dollar - TTD                              ")
			.put("TVD", "Tuvalu Dollar - TVD                                           ")
			.put("TWD", "Taiwan New Dollar - TWD                                       ")
			.put("TZS", "Tanzania Shilling - TZS                                       ")
			.put("UAH", "Ukraine Hryvnia - UAH                                         ")
			.put("UGX", "Uganda Shilling - UGX                                         ")
			.put("USD", "United States Dollar - USD                                    ")
			.put("UYU", "Uruguay Peso - UYU                                            ")
			.put("UZS", "Uzbekistan Som - UZS                                          ")
			.put("VEF", "Venezuela Bolivar - VEF                                       ")
			.put("VND", "Viet Nam Dong - VND                                           ")
			.put("VUV", "Vanuatu Vatu - VUV                                            ")
			.put("WST", "Samoa Tala - WST                                              ")
			.put("XAF", "Communauté Financière Africaine (BEAC) CFA Franc BEAC - XAF   ")
			.put("XCD", "East Caribbean Dollar - XCD                                   ")
			.put("XDR", "International Monetary Fund (IMF) Special Drawing Rights - XDR")
			.put("XOF", "Communauté Financière Africaine (BCEAO) Franc - XOF           ")
			.put("XPF", "Comptoirs Français du Pacifique (CFP) Franc - XPF             ")
			.put("YER", "Yemen Rial - YER                                              ")
			.put("ZAR", "South Africa Rand - ZAR                                       ")
			.put("ZMW", "Zambia Kwacha - ZMW                                           ")
			.put("ZWD", "Zimbabwe Dollar - ZWD                                         ")
			.build();
}
