/*
 * Models a named index on an Entity as an ordered collection of IndexAttribute entries. Entries
 * are looked up by GUID, and a lookup returns a Scala Option. toString prints the index header and
 * then each attribute, one level deeper.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;
import com.dravivo.connectionbus.util.SqlWriter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import scala.Option;

public class EntityIndex {

	private final UUID guid;
	private final Entity entity;
	private final String name;
	/**
	 * A LinkedHashMap keeps insertion order, so getAttributes and toString list attributes in the
	 * order they were added. Adding an entry under an existing key replaces it but keeps its
	 * original position.
	 */
	private Map<UUID, IndexAttribute> attributesByAttributeGuid = new LinkedHashMap<UUID, IndexAttribute>();

	public EntityIndex(UUID guid, Entity entity, String name) {
		SqlWriter.validateName(name);

		this.guid = guid;
		this.entity = entity;
		this.name = name;
	}

	public UUID getGuid() {
		return guid;
	}

	public Entity getEntity() {
		return entity;
	}

	public UUID getEntityGuid() {
		return entity.guid();
	}

	public String getName() {
		return name;
	}

	public Collection<IndexAttribute> getAttributes() {
		return attributesByAttributeGuid.values();
	}

	public void addAttribute(IndexAttribute indexAttribute) {
		// Entries are keyed by getIndexColumnGuid, so getAttribute finds an entry only when given
		// that GUID.
		attributesByAttributeGuid.put(indexAttribute.getIndexColumnGuid(), indexAttribute);
	}

	public Option<IndexAttribute> getAttribute(UUID attributeId) {
		// Option.apply turns a missing entry (null) into None.
		return Option.apply(attributesByAttributeGuid.get(attributeId));
	}

	@Override
	public String toString() {
		return this.toString(0);
	}

	public String toString(int tabs) {
		StringBuilder sb = new StringBuilder();

		WhiteSpaceUtil.addTabs(sb, tabs).append("INDEX");

		tabs++;
		WhiteSpaceUtil.addNewLineWithTabs(sb, tabs).append("guid: ").append(getGuid());
		WhiteSpaceUtil.addNewLineWithTabs(sb, tabs).append("name: ").append(getName());

		WhiteSpaceUtil.addNewLine(sb);
		for (IndexAttribute indexAttribute : getAttributes()) {
			sb.append(indexAttribute.toString(tabs));
			WhiteSpaceUtil.addNewLine(sb);
		}

		return sb.toString();
	}

}
