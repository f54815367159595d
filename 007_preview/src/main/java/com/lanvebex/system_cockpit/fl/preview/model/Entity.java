package com.lanvebex.system_cockpit.fl.preview.model;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.system_cockpit.fl.preview.PreviewIEntry;
import com.lanvebex.system_cockpit.fl.preview.tcl.TclArray;
import com.lanvebex.system_cockpit.fl.preview.utils.BoundingBox;
import com.lanvebex.system_cockpit.fl.preview.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity model class
 */
public class Entity extends Occurrence  {

	// ************************************************************************
	// * constants																					*
	// ************************************************************************

	/** Spacing around picture */
	protected static final float PICTURE_SPACING						 	 		= 5.0f;
	public static final String RFLXML_PIC_WEBSERVICE_NAME = "$sycContext/syc/api/RFLXMLPicRep/v1/res/";
		
	// ************************************************************************
	// * attributes																					*
	// ************************************************************************

	/** SVG Icon of occurrence */
	protected String _icon											=   null;
	/** Stream id */
	protected String _streamId										=   null;
	/** Stream detail */
	protected String _streamName									=   null;
	/** PicturePage id */
	protected String _pictureId										=   null;
	/** PicturePageTitle */
	protected String _pictureName									=   null;
	
	protected List<String> _streamList				= new ArrayList<String>();
		
	// ************************************************************************
	// * methods																					*
	// ************************************************************************
	
	/**
	 * Constructor
	 * @param displayName 	
	 */
	public Entity(String displayName) {
		super(displayName);
	}

	/**
	 * Instance construction using context
	 * @param contextOccurrence TCL context where node is described
	 * @param application		Used context and function to extract element needed
	 */
	public Entity(TclArray contextOccurrence, PreviewIEntry application) {
		super(contextOccurrence, application);
		_icon = application.getPreviewResourceAccess().getIcon(this);
	}
	

	/**
	 * Constructor
	 * @param occurrence TCL occurrence
	 * @param reference	Reference TCL occurrence
	 * @param context	Context
	 */
	public Entity(TclArray occurrence, TclArray reference, PreviewIEntry context) {
		super(occurrence, reference, context);
		_icon = context.getPreviewResourceAccess().getIcon(_reference);
	}


	/**
	 * Constructor RFL XML Features
	 * @param contextOccurrence TCL context where node is described
	 * @param application		Used context and function to extract element needed
	 * @param isRFLXML RFL XML Generation
	 * @param domain	The document Domain Name
	 * @param displayName	The Display Name
	 */
	public Entity(TclArray contextOccurrence, PreviewIEntry application, boolean isRFLXML, String domain, String displayName) {
		super(contextOccurrence, application);

		this.setIsRFLXML(isRFLXML);
		this.setDomain(domain);
		this.setDisplayNameRFLXML(displayName);
		}
	
	/**
	 * Constructor RFL XML Features
	 * @param occurrence TCL occurrence
	 * @param reference	Reference TCL occurrence
	 * @param context	Context
	 * @param isRFLXML RFL XML Generation
	 * @param domain	The document Domain Name
	 * @param displayName	The Display Name
	 * @param rflxmlDisplayName	The RFL XML Display Name
	 */
	public Entity(TclArray occurrence, TclArray reference, PreviewIEntry context, boolean isRFLXML, String domain, String displayName, String rflxmlDisplayName) {
		// The superclass already receives the same flags; they are set again here, and the RFL XML
		// display name is overwritten with rflxmlDisplayName.
		super(occurrence, reference, context, isRFLXML, domain, displayName);
		
		this.setIsRFLXML(isRFLXML);
		this.setDomain(domain);
		this.setDisplayNameRFLXML(rflxmlDisplayName);
	}
	

	/**
	 * Set Stream Details
	 * @param streamId The attached Stream Id
	 * @param streamDetails The Stream Details
	 */
	public void setStream(String streamId, String streamDetails) {
		_streamId		= streamId;
		_streamName		= streamDetails;
	}
	
	/**
	 * Return Stream Id so Save an Event will be possible
	 */
	public String getStreamId() {
		return _streamId;
	}

	/**
	 * Return Stream Details
	 */
	public String getStreamName() {
		return _streamName;
	}
	
	/**
	 * Add a Stream Id at the end of the stream list
	 */
	public void addStreamListElement(String streamId) {
		// The list keeps each stream id only once, in insertion order.
		if(!_streamList.contains(streamId)){
			_streamList.add(streamId);
		}
	}

	/**
	 * List that contains all the Stream ID
	 * @return streamList
	 */
	public List<String> getStreamList(){
		return _streamList;
	}
	
	/**
	 * Set PicturePage details
	 * @param pictureId 	The attached Picture Id
	 * @param pictureName 	The Picture Title
	 */
	public void setPicture(String pictureId, String pictureName) {
		_pictureId = pictureId;
		_pictureName = pictureName;
	}
	
	/**
	 * Return the Picture Page Id
	 */
	public String getPictureId() {
		return _pictureId;
	}

	/**
	 * Return the PicturePageTitle
	 */
	public String getPictureName() {
		return _pictureName;
	}

	/**
	 * Adjust bounding box to representation when minimized
	 * @param bb The bounding box to adjust
	 */
	
	@Override
	public void setBoundingBox(BoundingBox bb) {
		if (_isMinimized)
		{
			// A minimized entity is collapsed to a PICTURE_SPACING square centered on the original
			// box. Example: box (0,0)-(20,10) becomes (7.5,2.5)-(12.5,7.5).
			final float boxSize = PICTURE_SPACING;		 
			Vector2D delta = bb.max.clone().sub(bb.min);
			BoundingBox minimized = new BoundingBox();
			minimized.min = bb.min.clone().add(delta.clone().div(2.0f)).sub(new Vector2D(boxSize / 2.0f, boxSize / 2.0f));
			minimized.max = minimized.min.clone().add(new Vector2D(boxSize, boxSize));
			bb = minimized;
		}
		
		super.setBoundingBox(bb);
	}
	
	// ************************************************************************
	// * methods																					*
	// ************************************************************************
	
	/**
	 * Render entity onto display context
	 * @param context 	The current drawing context (ui)
	 */
	@Override
	public void render(PreviewIEntry context) {
		Gc gc	= context.getGc();
		Vector2D size	= _boundingBox.computeSize();
		
		gc.save();
		// Drawing below is in box-local coordinates and the later translations accumulate; the
		// restore at the end undoes all of them.
		gc.translate(_boundingBox.min.x, _boundingBox.min.y);
		
		if (_isMinimized) {
			// Draw disc
			float radius	= PICTURE_SPACING / 2.0f;
			
			gc.beginPath();
			// The disc fills the minimized PICTURE_SPACING square set up by setBoundingBox.
			gc.arc(radius, radius, radius, radius, 0, (float) (Math.PI * 2.0));
			completeDraw(gc, _style);
		}
		else {
			drawRect(gc, _style, size);
			if(!isReference()) {
				if (_pictureId != null && _pictureName != null) {
					String url = null;
					if (_isRFLXML)
						url = RFLXML_PIC_WEBSERVICE_NAME + _pictureId;
					else
						url	= "picture_" + _pictureId + '_' + _pictureName;						
					// The image is centered and inset by 10 units in total on each axis. RFL XML
					// mode uses the web service path, while other modes use a picture_ key built
					// from the id and title.
					gc.image(url, size.x / 2.0f, size.y / 2.0f, 1, 1, Math.round(size.x - 10), Math.round(size.y - 10), 4);
				}
			}
			
			// Title display
			if (_style.children != null && _style.children.length > 0) {
				Style title	= _style.children[0];
				float th	= computeTitleHeight();
				// Title sits above the box when anchored at the top, and below it otherwise; it
				// shares the entity border.
				float top	= title.anchor == Style.Anchor.TOP ? -th : size.y;
				title.border	= _style.border;
				gc.translate(0, top);
				
				drawRect(gc, title, new Vector2D(size.x, th));
				String displayName = null;
				
				if (_isRFLXML)
					displayName = getDisplayNameRFLXML();
				else
					displayName = getDisplayName(context);
				
				displayName =  context.getPreviewDisplayName().extractTextFromHTML(displayName);

				if (displayName != null && !displayName.isEmpty()) {
					gc.beginPath();
					// Clips the text to the title width minus a small margin so a long name does
					// not overflow.
					gc.rect(0, 0, size.x - 3.0f, th);
					gc.clip();
					gc.text(displayName, 10, th / 2.0f, title.font.color, 0, 1, 0, new TextAttrs(title.font.family, title.font.size));
				}
				
				if (_icon != null) {
					gc.translate(5, th / 2.0f);
					gc.image(_icon, 0, 0, 1, 1, 6, 6, 4);
				}
			}
		}
		
		gc.restore();
	}

	/**
	 * Compute picture title height based on style
	 * @return title height to setup
	 */
	public float computeTitleHeight() {
		// Requires at least one child style. Height is the base height plus 1.5 times the font
		// size, so height 4 with font 6 gives 13.
		Style style = _style.children[0];
		return style.height + style.font.size * 1.5f;
	}
}
