/*
 * Rewrites a JSON response body: in each entry of object.products whose offers is a single object,
 * that object is wrapped in a one-element array. The body is then replaced by the value of object
 * alone, with Content-Type set to application/json. For example
 * {"object":{"products":[{"offers":{"p":1}}]}} becomes {"products":[{"offers":[{"p":1}]}]}. A body
 * that does not parse, or that lacks object, ends in ABORT with errorMessage set.
 */
package com.quavifen.target.items;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@IOIntensive
public class ManipulateResponseForOembedFlow implements Execution {

	@Override
	public ExecutionResult execute(MessageContext msgCtxt,
			ExecutionContext exeCtxt) {
		try {
			String oldJsonString = msgCtxt.getResponseMessage().getContent();

			JSONObject oldObj = new JSONObject(oldJsonString);
			try {
				// wrap each product's single "offers" object in an array
				Object productsValue = oldObj.getJSONObject("object").get(
						"products");
				// Products in any other form pass through unchanged.
				if (productsValue instanceof JSONArray) {
					JSONArray products = (JSONArray) productsValue;
					// A product without an "offers" object is left as it is, and the loop goes
					// on to the next.
					for (int i = 0; i < products.length(); i++) {
						// An entry that is not an object throws here. Entries before it keep their
						// new arrays, since they are edited in place.
						JSONObject offers = products.getJSONObject(i)
								.optJSONObject("offers");
						if (offers == null) {
							continue;
						}
						JSONArray offersArray = new JSONArray();
						offersArray.put(offers);
						products.getJSONObject(i).remove("offers");
						products.getJSONObject(i).put("offers", offersArray);
					}
					oldObj.getJSONObject("object").remove("products");
					oldObj.getJSONObject("object").put("products", products);
				}
			} catch (JSONException je) {
				// products or offers not in the expected shape; leave them as they are
			}

			msgCtxt.getResponseMessage().setHeader("Content-Type",
					"application/json");
			msgCtxt.getResponseMessage().setContent(
					oldObj.get("object").toString());
		} catch (Exception jse) {
			jse.printStackTrace();
			msgCtxt.setVariable("errorMessage", jse.getMessage());
			return ExecutionResult.ABORT;
		}
		return ExecutionResult.SUCCESS;

	}

	public String createJSONString() {
		String jsonstring = "";
		JSONObject jsonObject = new JSONObject();
		return jsonstring;
	}

	public static void main(String[] args) throws JSONException {

		String desc = "<![CDATA[Add unique style and a personal touch to your kids bedroom with the Oopsy Daisy too sports 10\" x 10\" football wall art. It has an amusing sports theme with a touchdown depicted for creative appeal. This shatter-proof modern wall art has an acrylic covering and wood backing. The perfect choice for your sports fan. Necessary mounting hardware included.]]>";
		// The two replace calls strip the CDATA markers so that only the text reaches description.
		String desc1 = desc.replace("<![CDATA[", "");
		String desc2 = desc1.replace("]]>", "");
		String title = "this is \"the title\". T[his is a t{est for { and also for } and also for , and for \\ and for /";
		String name = "name";
		System.out.println(title);
		System.out.println(desc2);
		JSONObject obj = new JSONObject();
		obj.put("title", title);
		obj.put("name", name);
		obj.put("description", desc2);
		// toString escapes the quotes and the backslash in title.
		System.out.println(obj.toString());
	}
}
