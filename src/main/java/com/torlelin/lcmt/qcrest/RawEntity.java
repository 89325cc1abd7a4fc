package com.torlelin.lcmt.qcrest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * JAXB-bound ALM entity: &lt;Entity Type="run"&gt;&lt;Fields&gt;&lt;Field Name="id"&gt;&lt;Value&gt;1&lt;/Value&gt;...
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Entity")
public class RawEntity {

    /**
     * Field access: JAXB binds these annotated fields directly, not the getters.
     */
    @XmlElement(name = "Fields", required = true)
    protected Fields fields;
    @XmlAttribute(name = "Type", required = true)
    protected String type;

    public Fields getFields() {
        // A missing Fields element gives an empty Fields, which is then kept, so callers never see
        // null.
        if (fields == null) {
            fields = new Fields();
        }
        return fields;
    }

    public String getType() {
        return type;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Fields {

        @XmlElement(name = "Field")
        protected List<Field> field;

        /**
         * Never null; an entity without Field elements gives an empty, modifiable list.
         */
        public List<Field> getField() {
            if (field == null) {
                field = new ArrayList<Field>();
            }
            return field;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Field {

            /**
             * A field may carry several Value elements; with none, getValue returns an empty list.
             */
            @XmlElement(name = "Value")
            protected List<Value> value;
            @XmlAttribute(name = "Name", required = true)
            protected String name;

            public List<Value> getValue() {
                if (value == null) {
                    value = new ArrayList<Value>();
                }
                return value;
            }

            public String getName() {
                return name;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Value {

                @XmlValue
                protected String value;

                public String getValue() {
                    return value;
                }
            }
        }
    }
}
