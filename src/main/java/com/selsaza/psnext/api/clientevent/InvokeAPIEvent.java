/*
 * Carries a custom command's data from the client to listeners. The constructor records the active
 * component id, the base command provider, input and status, and the jar URL. It then resolves
 * each reference field into one sublist of values: first the fields of the command registered for
 * the event's scope id, then the event info's own referenced fields. getParameterData returns the
 * resulting list of lists. executeBaseCommandCode runs the provider with the stored input and
 * records the result and a handled flag in the status object, so it needs the five-argument
 * constructor with a non-null provider.
 */
package com.selsaza.psnext.api.clientevent;

import com.selsaza.psnext.api.FieldAccessor;
import com.selsaza.psnext.api.PSClientBaseEvent;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Event in the client used to invoke PSClientMethods from custom commands.
 * 
 */
public class InvokeAPIEvent extends PSClientBaseEvent {

	/**
	 * Localized messages used by the exceptions thrown from executeBaseCommandCode.
	 */
	private static ResourceBundle res = ExtResourceBundle.forBaseName("api.clientevent.InvokeAPIEvent");

	/**
	 * Holds one ArrayList per reference field, in iteration order; a sublist stays empty when its
	 * field resolves to nothing usable.
	 */
	private List apiParameterData = new ArrayList();
	private String jarUrl;

	private static final long serialVersionUID = 1L;

	private long activeComponent;
	private Object baseCommandInput;
	private ClientCommand.BaseCommandStatus baseCommandStatus;
	private ClientCommandProvider ccp;

	public InvokeAPIEvent(Sandbox sbx, CustomCommandEventInfo eventInfo) throws PSException {
		// This form passes a null provider, input and status, so executeBaseCommandCode on an
		// event built this way always throws.
		this(sbx, eventInfo, null, null, null);
	}

	public InvokeAPIEvent(Sandbox sbx, CustomCommandEventInfo eventInfo, ClientCommandProvider ccp, Object baseCommandInput, ClientCommand.BaseCommandStatus status) throws PSException {
		super(eventInfo.getName());

		eventID = 0;

		this.ccp = ccp;

		activeComponent = sbx.activeComponentId;
		this.baseCommandInput = baseCommandInput;
		this.baseCommandStatus = status;

		this.jarUrl = eventInfo.getJarUrl();

		// Runs last so every field is already set; a PSException from resolving escapes the
		// constructor and no event is created.
		buildApiParamData(sbx, eventInfo);

	}

	private void buildApiParamData(Sandbox sbx, CustomCommandEventInfo eventInfo) throws PSException {
		// The scope id is boxed as a Long for the command lookup; when no command is found, only
		// the referenced fields are walked.
		ClientCommand command = ClientCommands.getCommand(new Long(eventInfo.getScopeId()));

		ExtIterator baseIterator = null;
		if (command == null) {
			baseIterator = new ExtIteratorAdapter(); // Prevents NullPointerException.
		} else {
			baseIterator = command.getFieldIterator();
		}
		// The chained iterator yields the command's fields before the referenced fields, which
		// fixes the order of the sublists.
		ExtIterator rfIter = new SerialIterator(new ExtIterator[] { baseIterator, eventInfo.getReferencedFields().fieldIterator() });

		rfIter.reset();
		while (rfIter.hasNext()) {
			ArrayList subList = new ArrayList();

			ReferenceField rf = (ReferenceField) rfIter.next();
			// The sandbox must be a FieldSandbox or the cast fails; no data provider is passed to
			// the target resolution.
			Object apiParamDataObj = rf.resolveTarget((FieldSandbox) sbx, (FieldDataProvider) null);

			// An Iterator adds every element, wrapped in a FieldAccessor where possible, so three
			// items give a three-entry sublist. A FieldDataProvider is added only when it can be
			// wrapped. Any other result, including null, leaves the sublist empty.
			if (apiParamDataObj instanceof Iterator) {
				Iterator i = (Iterator) apiParamDataObj;
				while (i.hasNext()) {
					Object obj = i.next();
					if (FieldAccessor.canCreate(obj)) {
						subList.add(FieldAccessor.create(obj));
					} else {
						subList.add(obj);
					}
				}
			} else if (apiParamDataObj instanceof FieldDataProvider) {
				if (FieldAccessor.canCreate(apiParamDataObj)) {
					subList.add(FieldAccessor.create(apiParamDataObj));
				}
			}
			// Empty sublists are added too, so each index still matches its field's position.
			apiParameterData.add(subList);
		}

	}

	/**
	 * Returns a list of lists where each element is a list containing the data corresponding to a particular row in the list of reference fields.
	 * 
	 * @return List
	 */
	public List getParameterData() {
		// Returns the internal list itself, so changes made by a caller alter this event.
		return apiParameterData;
	}

	/**
	 * Gets the currently active component in the client at the time the event was triggered.
	 * 
	 * @return long The ID of the currently active component.
	 */
	public long getActiveComponent() {
		return activeComponent;
	}

	public void executeBaseCommandCode() throws PSException {
		try {
			if (ccp == null) {
				throw new PSException(res.getString("This_method_can_not_be_called"));
			}
			// A status already marked handled blocks a second run, so the provider runs at most
			// once per status object.
			if (baseCommandStatus != null && baseCommandStatus.handled) {
				throw new PSException(res.getString("This_method_has_already_been"));
			}
			Object result = ccp.execute(Util.getSession(), baseCommandInput);
			baseCommandStatus.result = result;
			baseCommandStatus.handled = true;
		} catch (Throwable all) {
			ErrorProcessing.report(all);
			throw new PSException(res.getString("Error_while_executing_PSNext"), all);
		}
	}

	public String getJarURL() {
		return jarUrl;
	}

	public String getResolvedJarURL() {
		// Delegates to CustomCommandEventInfo.resolvePath on the stored URL.
		return CustomCommandEventInfo.resolvePath(jarUrl);
	}
}
