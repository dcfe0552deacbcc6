/*
 * Defines a fixed catalogue of item property identifiers and gathers most of them into one list.
 * Most constants wrap an "item:"-prefixed name in an UnindexedPropertyPath. A few reuse tags
 * already defined on MapiPropertyTag. All of them are static and built once when the class loads.
 * getAllPropertyPaths puts 40 of the 42 constants, in a fixed order, into a new list typed as
 * PropertyPath; MIME_CONTENT and IS_HIDDEN are not in it.
 */
package com.syterel.exchange;

import java.util.ArrayList;
import java.util.List;

public class ItemPropertyPath {
	/**
	 * Each name-based path is created once at class initialisation, so every caller and every list
	 * from getAllPropertyPaths shares the same instance.
	 */
	public final static UnindexedPropertyPath ITEM_ID = new UnindexedPropertyPath("item:ItemId");
	public final static UnindexedPropertyPath PARENT_ID = new UnindexedPropertyPath("item:ParentFolderId");
	public final static UnindexedPropertyPath ITEM_CLASS = new UnindexedPropertyPath("item:ItemClass");
	public final static UnindexedPropertyPath SUBJECT = new UnindexedPropertyPath("item:Subject");
	public final static UnindexedPropertyPath MIME_CONTENT = new UnindexedPropertyPath("item:MimeContent");
	public final static UnindexedPropertyPath SENSITIVITY = new UnindexedPropertyPath("item:Sensitivity");
	public final static UnindexedPropertyPath BODY = new UnindexedPropertyPath("item:Body");
	public final static UnindexedPropertyPath ATTACHMENTS = new UnindexedPropertyPath("item:Attachments");
	public final static UnindexedPropertyPath SIZE = new UnindexedPropertyPath("item:Size");
	public final static UnindexedPropertyPath CATEGORIES = new UnindexedPropertyPath("item:Categories");
	public final static UnindexedPropertyPath IMPORTANCE = new UnindexedPropertyPath("item:Importance");
	public final static UnindexedPropertyPath CREATED_TIME = new UnindexedPropertyPath("item:DateTimeCreated");
	public final static UnindexedPropertyPath HAS_ATTACHMENTS = new UnindexedPropertyPath("item:HasAttachments");
	public final static UnindexedPropertyPath CULTURE = new UnindexedPropertyPath("item:Culture");
	public final static UnindexedPropertyPath EFFECTIVE_RIGHTS = new UnindexedPropertyPath("item:EffectiveRights");
	public final static UnindexedPropertyPath LAST_MODIFIER_NAME = new UnindexedPropertyPath("item:LastModifiedName");
	public final static UnindexedPropertyPath LAST_MODIFIED_TIME = new UnindexedPropertyPath("item:LastModifiedTime");
	
	/**
	 * These fields point at the existing MapiPropertyTag objects rather than new ones, so
	 * ItemPropertyPath.DISPLAY_NAME and MapiPropertyTag.PR_DISPLAY_NAME are the same reference.
	 */
	public final static PropertyTag DISPLAY_NAME = MapiPropertyTag.PR_DISPLAY_NAME;
	public final static PropertyTag ENTRY_ID = MapiPropertyTag.PR_ENTRYID;
	public final static PropertyTag SEARCH_KEY = MapiPropertyTag.PR_SEARCH_KEY;
	public final static PropertyTag BODY_HTML_TEXT = MapiPropertyTag.PR_HTML;
	public final static PropertyTag BODY_PLAIN_TEXT = MapiPropertyTag.PR_BODY;
	public final static PropertyTag IS_HIDDEN = MapiPropertyTag.PR_ATTR_HIDDEN;
	
	/**
	 * Tag-backed and name-backed constants are mixed from here on; COMMENT is the only tag in this
	 * group.
	 */
	public final static UnindexedPropertyPath IS_ASSOCIATED = new UnindexedPropertyPath("item:IsAssociated");
	public final static UnindexedPropertyPath WEB_CLIENT_READ_FORM_QUERY_STRING = new UnindexedPropertyPath("item:WebClientReadFormQueryString");
	public final static UnindexedPropertyPath WEB_CLIENT_EDIT_FORM_QUERY_STRING = new UnindexedPropertyPath("item:WebClientEditFormQueryString");
	public final static UnindexedPropertyPath CONVERSATION_ID = new UnindexedPropertyPath("item:ConversationId");
	public final static UnindexedPropertyPath UNIQUE_BODY = new UnindexedPropertyPath("item:UniqueBody");
	public final static UnindexedPropertyPath STORE_ENTRY_ID = new UnindexedPropertyPath("item:StoreEntryId");
	public final static PropertyTag COMMENT = MapiPropertyTag.PR_COMMENT;
	public final static UnindexedPropertyPath FLAG = new UnindexedPropertyPath("item:Flag");
	public final static UnindexedPropertyPath INSTANCE_KEY = new UnindexedPropertyPath("item:InstanceKey");
	public final static UnindexedPropertyPath RETENTION_TAG = new UnindexedPropertyPath("item:PolicyTag");
	public final static UnindexedPropertyPath ARCHIVE_TAG = new UnindexedPropertyPath("item:ArchiveTag");
	public final static UnindexedPropertyPath RETENTION_DATE = new UnindexedPropertyPath("item:RetentionDate");
	public final static UnindexedPropertyPath PREVIEW = new UnindexedPropertyPath("item:Preview");
	public final static UnindexedPropertyPath NEXT_PREDICTED_ACTION = new UnindexedPropertyPath("item:NextPredictedAction");
	public final static UnindexedPropertyPath GROUPING_ACTION = new UnindexedPropertyPath("item:GroupingAction");
	public final static UnindexedPropertyPath BLOCK_STATUS = new UnindexedPropertyPath("item:BlockStatus");
	public final static UnindexedPropertyPath HAS_BLOCKED_IMAGES = new UnindexedPropertyPath("item:HasBlockedImages");
	public final static UnindexedPropertyPath TEXT_BODY = new UnindexedPropertyPath("item:TextBody");
	public final static UnindexedPropertyPath ICON_INDEX = new UnindexedPropertyPath("item:IconIndex");

	/**
	 * The constructor is package-private and empty, so only code in com.syterel.exchange can
	 * create an instance, and an instance carries no state of its own.
	 */
	ItemPropertyPath() {
	
	}
	
	/**
	 * Adds the constants one by one in the order written below; that is the order callers see when
	 * they iterate.
	 */
	public static List<PropertyPath> getAllPropertyPaths() {
	
		// A new ArrayList is built on every call, so a caller can add to or remove from its copy
		// without changing the result of later calls. The constants inside are still the shared
		// instances.
		List<PropertyPath> items = new ArrayList<PropertyPath>();
		items.add(ITEM_ID);
		items.add(PARENT_ID);
		items.add(ITEM_CLASS);
		items.add(SUBJECT);
		items.add(SENSITIVITY);
		items.add(BODY);
		items.add(ATTACHMENTS);
		items.add(SIZE);
		items.add(CATEGORIES);
		items.add(IMPORTANCE);
		items.add(CREATED_TIME);
		items.add(HAS_ATTACHMENTS);
		items.add(CULTURE);
		items.add(EFFECTIVE_RIGHTS);
		// DISPLAY_NAME is a PropertyTag placed among the name-based paths, which works because the
		// list holds PropertyPath elements. Its position here follows EFFECTIVE_RIGHTS rather than
		// the field order above.
		items.add(DISPLAY_NAME);
		items.add(ENTRY_ID);
		items.add(LAST_MODIFIER_NAME);
		items.add(LAST_MODIFIED_TIME);
		items.add(SEARCH_KEY);
		items.add(BODY_HTML_TEXT);
		items.add(BODY_PLAIN_TEXT);
		
		// The second group starts here, matching the second block of name-based fields, with
		// COMMENT placed after STORE_ENTRY_ID as in the declarations.
		items.add(IS_ASSOCIATED);
		items.add(WEB_CLIENT_READ_FORM_QUERY_STRING);
		items.add(WEB_CLIENT_EDIT_FORM_QUERY_STRING);
		items.add(CONVERSATION_ID);
		items.add(UNIQUE_BODY);
		items.add(STORE_ENTRY_ID);
		items.add(COMMENT);
		items.add(FLAG);
		items.add(INSTANCE_KEY);
		items.add(RETENTION_TAG);
		items.add(ARCHIVE_TAG);
		items.add(RETENTION_DATE);
		items.add(PREVIEW);
		items.add(NEXT_PREDICTED_ACTION);
		items.add(GROUPING_ACTION);
		items.add(BLOCK_STATUS);
		items.add(HAS_BLOCKED_IMAGES);
		items.add(TEXT_BODY);
		items.add(ICON_INDEX);
		
		// The returned list holds 40 entries: 21 from the first group and 19 from the second.
		return items;
	}
	
}
