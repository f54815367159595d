/*
 * Models a communication node, an occurrence that shrinks to a fixed-size square when minimized
 * and draws itself as a single styled rectangle.
 */
package com.lanvebex.system_cockpit.fl.preview.model;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.utils.BoundingBox;
import com.lanvebex.system_cockpit.fl.preview.utils.FLPreviewConstants;
import com.lanvebex.system_cockpit.fl.preview.utils.Vector2D;

public class CommunicationEntity extends Occurrence 
{

	public CommunicationEntity(String id)
	{
		super(id);
	}
	
	public CommunicationEntity(TclArray ids, PreviewIEntry previewIEntry)
	{
		super(ids, previewIEntry);
	}
	
	public CommunicationEntity(TclArray ids, TclArray tclIds, PreviewIEntry previewEntry)
	{
		super(ids, tclIds, previewEntry);
	}
	
	public CommunicationEntity(TclArray ids, TclArray tclIds, PreviewIEntry previewEntry, boolean isRFLXML)
	{
		super(ids, tclIds, previewEntry);
		// The last flag is applied after the base constructor, so it overrides whatever value that
		// constructor set.
		setIsRFLXML(isRFLXML);
	}
	
	@Override
	public void setBoundingBox(BoundingBox boundingBox) 
	{
		// The full box is replaced before it reaches the base class, so the stored box is already
		// the minimized one.
		if (_isMinimized)
		{
			// Shrink to a 5x5 box centered on the original one
			Vector2D size = boundingBox.max.clone().sub(boundingBox.min);
			BoundingBox minimizedBox = new BoundingBox();
			// The new minimum is the center minus half the fixed size; for a box from (0,0) to
			// (20,10) the center is (10,5), and a size of 4 gives a minimum of (8,3) and a maximum
			// of (12,7).
			minimizedBox.min = boundingBox.min.clone().add(size.clone().div(2.0f)).sub(new Vector2D(FLPreviewConstants.INSTANCE_MINIMIZED_SIZE / 2.0f, FLPreviewConstants.INSTANCE_MINIMIZED_SIZE / 2.0f));
			minimizedBox.max = minimizedBox.min.clone().add(new Vector2D(FLPreviewConstants.INSTANCE_MINIMIZED_SIZE, FLPreviewConstants.INSTANCE_MINIMIZED_SIZE));
			boundingBox = minimizedBox;
		}
		
		super.setBoundingBox(boundingBox);
	}
	
	@Override
	public void render(PreviewIEntry previewEntry) 
	{
		Gc gc = previewEntry.getGc();
		// The size is taken from the stored box, which is the minimized one when minimized.
		Vector2D size = _boundingBox.computeSize();
		
		// Save and restore keep the translation to this node, so later drawing on the shared
		// context is not shifted.
		gc.save();
		gc.translate(_boundingBox.min.x, _boundingBox.min.y);
		
		drawRect(gc, _style, size);
		
		gc.restore();
	}
}
