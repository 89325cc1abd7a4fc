/*
 * JAXB registry for the environment model; a JAXBContext reads it to find the classes to bind and
 * to create them while unmarshalling. Each create method returns a new, empty instance of one
 * model class or nested class, such as TypeInformation.RecordSuppression, ClassInfo.Properties and
 * ListOfValues.EnumValue. The two element declarations cover the Description and AdditionalInfo
 * elements, whose content is a string or any object. Each wraps the given value in a JAXBElement
 * carrying that element name, so it marshals as that element.
 */
package com.torlelin.image.agent.qtpaddin.xmlgen;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * An empty namespace URI, so both elements are unqualified.
     */
    private final static QName _Description_QNAME = new QName("", "Description");
    private final static QName _AdditionalInfo_QNAME = new QName("", "AdditionalInfo");

    /**
     * JAXB needs a public no-argument constructor to instantiate the registry.
     */
    public ObjectFactory() {
    }

    public ClassInfo createClassInfo() {
        return new ClassInfo();
    }

    public ListOfValues createListOfValues() {
        return new ListOfValues();
    }

    public TypeInformation createTypeInformation() {
        return new TypeInformation();
    }

    public TypeInformation.RecordSuppression createTypeInformationRecordSuppression() {
        return new TypeInformation.RecordSuppression();
    }

    public ClassInfo.Properties createClassInfoProperties() {
        return new ClassInfo.Properties();
    }

    public HelpInfo createHelpInfo() {
        return new HelpInfo();
    }

    public IconInfo createIconInfo() {
        return new IconInfo();
    }

    public TypeInfo createTypeInfo() {
        return new TypeInfo();
    }

    public ExternalTypeInfo createExternalTypeInfo() {
        return new ExternalTypeInfo();
    }

    public Operation createOperation() {
        return new Operation();
    }

    public Documentation createDocumentation() {
        return new Documentation();
    }

    public Argument createArgument() {
        return new Argument();
    }

    public Type createType() {
        return new Type();
    }

    public ReturnValueType createReturnValueType() {
        return new ReturnValueType();
    }

    public ListOfValues.EnumValue createListOfValuesEnumValue() {
        return new ListOfValues.EnumValue();
    }

    public TypeInformation.RecordSuppression.ActiveX createTypeInformationRecordSuppressionActiveX() {
        return new TypeInformation.RecordSuppression.ActiveX();
    }

    public TypeInformation.RecordSuppression.Window createTypeInformationRecordSuppressionWindow() {
        return new TypeInformation.RecordSuppression.Window();
    }

    public ClassInfo.Properties.Property createClassInfoPropertiesProperty() {
        return new ClassInfo.Properties.Property();
    }

    @XmlElementDecl(namespace = "", name = "Description")
    public JAXBElement<String> createDescription(String value) {
        // A null scope makes this a global declaration, valid wherever a Description element is
        // allowed.
        return new JAXBElement<String>(_Description_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "AdditionalInfo")
    public JAXBElement<Object> createAdditionalInfo(Object value) {
        // The declared type is Object, so any bound value can be carried as AdditionalInfo
        // content.
        return new JAXBElement<Object>(_AdditionalInfo_QNAME, Object.class, null, value);
    }

}
