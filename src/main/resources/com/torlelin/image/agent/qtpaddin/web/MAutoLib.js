// MAuto: the script library the add-in runs inside a web view. Elements are found by their web id,
// the position of the element in document order.
var MAutoLib = {
	environment: [
		{ name: "MWebElement", iconIndex: "109", description: "A web element", defaultOperation: "Click",
		  properties: {
			html_tag: { type: "String", for_description: true },
			html_id: { type: "String", for_description: true },
			name: { type: "String", for_description: true },
			"class": { type: "String", for_description: true },
			inner_text: { type: "String", for_description: false },
			value: { type: "String", for_description: false },
			href: { type: "String", for_description: false },
			visible: { type: "Boolean", for_description: false } },
		  functions: {
			GetAttribute: { args: [{ name: "Name", type: "String", manatory: true }], return_type: "String" },
			SetValue: { args: [{ name: "Value", type: "String", manatory: true }], return_type: "Void" } } },
		{ name: "MWebLink", iconIndex: "110", description: "A web link", defaultOperation: "Click",
		  properties: { href: { type: "String", for_description: true } }, functions: {} },
		{ name: "MWebEdit", iconIndex: "111", description: "A web edit field", defaultOperation: "SetValue",
		  properties: { value: { type: "String", for_description: false } }, functions: {} }
	],

	element: function(id) {
		var e = document.getElementsByTagName("*")[id];
		if (!e) throw "No element with web id " + id;
		return e;
	},

	property: function(e, name) {
		switch (name) {
		case "html_tag": return e.tagName;
		case "html_id": return e.id;
		case "class": return e.className;
		case "inner_text": return e.innerText;
		case "visible": return e.offsetWidth > 0 && e.offsetHeight > 0;
		default: return e[name] !== undefined ? e[name] : e.getAttribute(name);
		}
	},

	properties: function(id, names) {
		var e = this.element(id), ret = [];
		for (var i = 0; i < names.length; i++) ret.push(this.property(e, names[i]));
		return ret;
	},

	allProperties: function(id) {
		var e = this.element(id), ret = {}, props = this.environment[0].properties;
		for (var p in props) ret[p] = this.property(e, p);
		return ret;
	},

	runOnElement: function(id, fn) {
		return fn(this.element(id));
	},

	run: function(id, method, args, type) {
		var e = this.element(id);
		if (method === "undefined") { e.scrollIntoView(); return null; }
		switch (method.toLowerCase()) {
		case "getattribute": return e.getAttribute(args[0]);
		case "setvalue": e.value = args[0]; return null;
		}
		if (typeof e[method] !== "function") throw "Unknown method " + method + (type ? " (" + type + ")" : "");
		return e[method].apply(e, args);
	},

	call: function(fn) {
		try {
			return { result: fn() };
		} catch (ex) {
			return { error: "" + ex };
		}
	}
};
