/*
 * Represents a client device or software seat: identity fields, client type with its icon,
 * accepted messages, product brand, supported hoop identifiers and a display status. One
 * constructor fills identity and messages from a key-value table. Another fills product data and
 * hoop identifiers from a JSON entry and marks the client as embroidery software. Both derive the
 * brand from the product identifier and send the type string through setClientType, which also
 * picks the icon. Availability and popup type are set afterwards through a chaining setter.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

import com.callatia.husqvarnaviking.embroiderymonitor.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Machine {
    private String clientId = "";
    private String name = "";
    private String fullKey = "";
    private String userId = "";
    private String clientUser = "";
    /**
     * These defaults hold until setClientType runs; the table constructor skips that call for a
     * null or empty type.
     */
    private CallaTiaClientType clientType = CallaTiaClientType.MACHINE;
    private int clientTypeImageId = R.drawable.icon_machinexxxhdpi;
    private List<AcceptedMessages> acceptedMessages = new ArrayList<>();
    // Additional machine data
    private String productIdentifier = "";
    private String productName = "";
    private Brand productBrand = Brand.HV;
    // Hoop Data
    private List<String> supportedHoopIdentifiers = new ArrayList<>();
	private Boolean available = false;
	private String statusMessage = "";
    /**
     * Null until setMachineStatusAndAvailability is called.
     */
    private PopupType popupType;

    public Machine() {

    }

    @SuppressWarnings("unchecked")
    public Machine(Hashtable<String, Object> values) {
        // Each value is cast directly: a stored value of another type throws ClassCastException,
        // while a missing key gives null.
        this.clientId = (String) values.get("clientId");
        this.name = (String) values.get("name");
        this.fullKey = (String) values.get("fullKey");
        this.userId = (String) values.get("userId");
        this.clientUser = (String) values.get("clientUser");

        // Additional machine information
        this.productIdentifier = (String) values.get("productId");
        setBrand(productIdentifier);

        String clientType = (String)values.get("clientType");
        if (clientType != null && !clientType.isEmpty()){
            setClientType(clientType);
        }

        // Parse acceptedMessages from response
        ArrayList<Hashtable<String, Object>> acceptedMessages = (ArrayList<Hashtable<String, Object>>) values.get("acceptedMessages");

        for (Hashtable<String, Object> msgTable : acceptedMessages) {
            String msgId = (String) msgTable.get("id");
            ArrayList<String> msgParams = (ArrayList<String>) msgTable.get("parameters");
            AcceptedMessages msg = new AcceptedMessages(msgId, msgParams);
            this.acceptedMessages.add(msg);
        }
    }

    public Machine(JSONObject jsonObject){

        try {
            // A missing or mistyped key is printed and skipped. Hoops read before the failure stay
            // in the list, while brand and type keep their defaults, HV and MACHINE.
            this.productIdentifier = jsonObject.getString("product-identifier");
            this.productName = jsonObject.getString("product-name");

            //Get the hoops ID
            JSONArray hoopsArray = jsonObject.getJSONArray("supported-hoop-identifiers");
            for (int k = 0; k < hoopsArray.length(); k++) {
                this.supportedHoopIdentifiers.add(hoopsArray.getString(k));
            }

            setBrand(productIdentifier);
            // Entries parsed without error get the EMBROIDERY_SOFTWARE type and therefore the
            // computer icon.
            setClientType(CallaTiaClientType.EMBROIDERY_SOFTWARE.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public Machine setMachineStatusAndAvailability(boolean available, PopupType popupType){
        this.available = available;
        this.popupType = popupType;

        return this;
    }

    public void setClientType(String cType){
        // Unknown strings come back as MACHINE from getEnumFromString. Only EMBROIDERY_SOFTWARE
        // switches to the computer icon; every other type uses the machine icon.
        clientType = CallaTiaClientType.getEnumFromString(cType);
        switch (clientType) {
            case EMBROIDERY_SOFTWARE:
                clientTypeImageId = R.drawable.icon_computerxxxhdpi;
                break;
            case SEWING_MACHINE:
                clientTypeImageId = R.drawable.icon_machinexxxhdpi;
                break;
            case EMBROIDERY_MACHINE:
                clientTypeImageId = R.drawable.icon_machinexxxhdpi;
                break;
            case SEWING_AND_EMBROIDERY_MACHINE:
                clientTypeImageId = R.drawable.icon_machinexxxhdpi;
                break;
            case MACHINE:
                clientTypeImageId = R.drawable.icon_machinexxxhdpi;
                break;
            default:
                clientType = CallaTiaClientType.MACHINE;
                clientTypeImageId = R.drawable.icon_machinexxxhdpi;
        }
    }


    public void setBrand(String productId) {
        // The substrings are tested in order, so an identifier containing both "HV" and "FPF"
        // counts as HV. "FPF123" gives PFAFF, and null or any other text gives OTHER.
        if (productId != null) {
            if (productId.contains("HV")) {
                productBrand = Brand.HV;
            } else if (productId.contains("FPF")) {
                productBrand = Brand.PFAFF;
            } else {
                productBrand = Brand.OTHER;
            }
        } else {
            productBrand = Brand.OTHER;
        }
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getClientId(){
        return this.clientId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        // Returns an empty string instead of a null name.
        if (this.name != null)
            return name;
        else
            return "";
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Brand getProductBrand() {
        return productBrand;
    }

    public void setProductBrand(Brand productBrand) {
        this.productBrand = productBrand;
    }

    public List<String> getSupportedHoopIdentifiers() {
        // Returns the internal list, so changes made by callers alter this machine.
        return supportedHoopIdentifiers;
    }

    public void setSupportedHoopIdentifiers(List<String> supportedHoopIdentifiers) {
        this.supportedHoopIdentifiers = supportedHoopIdentifiers;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public PopupType getPopupType() {
        return popupType;
    }

    public List<AcceptedMessages> getAcceptedMessages() {
        // Returns the internal list, so changes made by callers alter this machine.
        return acceptedMessages;
    }

    public CallaTiaClientType getClientType() {
        return clientType;
    }

    public int getClientTypeImageId() {
        return clientTypeImageId;
    }
}
