/*
 * Maps a Section to its id, for joining cover section ids into a comma-separated list.
 */
package flipboard.service;

import flipboard.util.StringMapper;

final class CoverSectionMapper implements StringMapper {
	final SectionUpdater owner;
	
	CoverSectionMapper(SectionUpdater owner) {
		this.owner = owner;
	}
	
	@Override
	public final String map(Object object) {
		return ((Section) object).getId();
	}
}
