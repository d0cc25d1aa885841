/*
 * Gson fills this from JSON. The "trans_result" list maps to transResult, and each item's "dst"
 * maps to destination. A missing key leaves the field null.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TranslateResponse {

    @SerializedName("trans_result") private List<TransItem> transResult;

    public List<TransItem> getTransResult(){
        return transResult;
    }

    public static class TransItem {
        @SerializedName("dst") private String destination;

        public String getDestination(){
            return destination;
        }
    }
}
