/*
 * Maps a queued SectionRequest to its section's id, used to build the sections URL parameter.
 */
package flipboard.service;

import flipboard.util.StringMapper;

final class SectionIdMapper implements StringMapper {
	final SectionUpdater owner;
	
	SectionIdMapper(SectionUpdater owner) {
		this.owner = owner;
	}
	
	@Override
	public final String map(Object object) {
		return ((SectionRequest) object).section.getId();
	}
}
