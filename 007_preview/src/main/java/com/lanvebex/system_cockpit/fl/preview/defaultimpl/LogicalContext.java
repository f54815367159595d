/*
 * Provides the logical-domain preview context for the parent context class. A static initializer
 * fills one shared PreviewStyle that maps node classes to style arrays. The constructor points the
 * inherited type-name fields at the logical entries of the data definition. getStyle then picks a
 * node's style from its class and, for interfaces, from its port flag and category.
 */
package com.lanvebex.system_cockpit.fl.preview.defaultimpl;

import com.lanvebex.system_cockpit.fl.preview.model.CommunicationEntity;
import com.lanvebex.system_cockpit.fl.preview.model.Connection;
import com.lanvebex.system_cockpit.fl.preview.model.Entity;
import com.lanvebex.system_cockpit.fl.preview.model.Interface;
import com.lanvebex.system_cockpit.fl.preview.model.Node;
import com.lanvebex.system_cockpit.fl.preview.model.Style;
import com.lanvebex.system_cockpit.fl.preview.utils.FLDataDefinition;
import com.lanvebex.system_cockpit.fl.preview.utils.FLRelationManager;
import com.lanvebex.system_cockpit.fl.preview.utils.PreviewStyle;

public class LogicalContext extends FLPreviewContext
{
	/**
	 * Shared by every instance and filled once when the class loads, so a change to it affects all
	 * logical contexts.
	 */
	public final static PreviewStyle STYLE;
	
	static
	{
		STYLE = new PreviewStyle();
		
		Style style = new Style();
		style.color = 0x197CB400;
		style.border = new Style.Border(0xFF425F00, 0.5f, 1);
		
		Style styleText = new Style();
    	styleText.color = 0xFF486800;
    	styleText.border = new Style.Border(0xFF486800, 0.5f, 1);
    	styleText.anchor = Style.Anchor.TOP;
    	styleText.height = 4.0f;
    	styleText.font = new Style.Font("Arial", 0xFFFFFF, 4);

    	// The text style is nested under the entity style, drawn as a strip anchored to the top
    	// edge.
    	style.children = new Style[] {styleText};
		
		STYLE.setStyles(Entity.class, new Style[] {style});
		
		// First half: interface styles by category, second half: port styles by category
		int length = Interface.Category.values().length;
		// An interface of a given category sits at its ordinal, and a port sits at length plus its
		// ordinal; if there were three categories, a DATA port would read index 3 + 1 = 4.
		Style[] styles = new Style[length * 2];
		
		styles[Interface.Category.NONE.ordinal()] = new Style()
		{{
			color = 0x8000;
		}};
		
		// Null slots are not errors: getStyle swaps them for the NONE slot of the same half.
		styles[Interface.Category.DATA.ordinal()] = null;
		styles[Interface.Category.CONTROL.ordinal()] = null;
		
		styles[length + Interface.Category.NONE.ordinal()] = new Style()
		{{
			color = 0x0000;
		}};
		
		styles[length + Interface.Category.DATA.ordinal()] = null;
		styles[length + Interface.Category.CONTROL.ordinal()] = null;
		
		STYLE.setStyles(Interface.class, styles);
		
		Style styleConnection = new Style();
    	styleConnection.font = new Style.Font("Arial", 0xFFFFFF, 3);
    	
    	STYLE.setStyles(Connection.class, new Style[] {styleConnection});
    	
    	Style styleBus = new Style();
    	styleBus.color = 0xFF000000;
    	
    	STYLE.setStyles(CommunicationEntity.class, new Style[] {styleBus});
	}

	public LogicalContext(FLDataDefinition def,FLRelationManager manager)
	{
		super(def, manager);
		
		// Each field inherited from FLPreviewContext is bound to the logical variant of its type
		// name.
		_entityType = _dataDefinition.LogicalReference;
		_communicationType = _dataDefinition.LogicalCommunicationReference;
		_communicationInstance = _dataDefinition.LogicalCommunicationInstance;
		_flowType = _dataDefinition.SystemTypeReference;
		_interfaceType = _dataDefinition.SystemTypeExpositionInstance;
		_portType = _dataDefinition.LogicalPort;
		_connectionType = _dataDefinition.LogicalConnection;
		_mainViewType = _dataDefinition.LogicalRepMainView;
		_pictureType = _dataDefinition.LogicalRepPicture;
		_instanceType = _dataDefinition.LogicalInstance;
		_repType = _dataDefinition.LogicalRepReference;

		_instances = new String[] {
				_dataDefinition.LogicalInstance,
				_dataDefinition.LogicalCommunicationInstance, 
				_dataDefinition.SystemTypeExpositionInstance,
				_dataDefinition.SystemTypeInstance,
				_dataDefinition.PortRelation,
				_dataDefinition.ConnectionRelation,
				_dataDefinition.LogicalRepInstance
				};
	}


	@Override
	public Style getStyle(Node node) {
		// Styles are looked up by the node's runtime class.
		Style[] styles = STYLE.getStyles(node.getClass());
		
		if (styles != null)
		{
			if (node instanceof Interface)
			{
				// The port flag selects the half of the array, and the category selects the slot
				// inside that half.
				int offset = ((Interface) node).isPort() ? Interface.Category.values().length : 0;
				int ordinal = ((Interface) node).getCategory().ordinal();
				
				// Categories without a dedicated style fall back to NONE
				if (styles[offset + ordinal] == null)
					ordinal = Interface.Category.NONE.ordinal();
				
				// For example, a port whose category slot is null ends up with the port NONE style
				// at length + NONE's ordinal.
				return styles[offset + ordinal];
			}
			else
				return styles[0];
		}
		// A class with no registered styles gets no style.
		return null;
	}
}
