/*
 * Enumerates guide update, download and delete operations, plus cancel, as named constants.
 */
package com.garsavex.services.download;

public enum Mode {
	update,
	download,
	upgrade,
	download_photo,
	download_map,
	download_node_index_db,
	download_all,
	delete_guide,
	delete_map,
	delete_photos,
	delete_node_index_db,
	cancel
}
