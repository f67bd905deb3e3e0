// Stand-in for expo-media-library's AssetField: the asset fields a query can test, by MediaStore column.
package expo.modules.medialibrary.next.records

enum class AssetField(val column: String) {
  MEDIA_TYPE("media_type"),
  WIDTH("width"),
  HEIGHT("height"),
  DURATION("duration"),
  CREATION_TIME("date_added"),
  MODIFICATION_TIME("date_modified"),
}
