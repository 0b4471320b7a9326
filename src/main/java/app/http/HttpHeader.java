package app.http;

import com.elviro.common.net.http.HttpHeaderInf;

/**
 * This class represents one HTTP header record. Each header record is made of
 * a name and a value.
 */
public class HttpHeader implements HttpHeaderInf {
    private String name;
    private String value;

    public HttpHeader(String hname, String hvalue) {
        // A null name throws here. A null value is kept as is, while the setters turn null into ""
        // and do not trim.
        name = hname.trim();
        value = hvalue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String newName) {
        if (newName == null) {
            newName = "";
        }
        name = newName;
    }

    public void setValue(String newValue) {
        if (newValue == null) {
            newValue = "";
        }
        value = newValue;
    }
}
