package pt.aldalor.backend.database.tables

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * One item a user likes: an info item, or a session when calendar is true. Local only, filled
 * from the back office's like lists.
 */
@DatabaseTable(tableName = "likes")
class UserLike() {

    @DatabaseField(generatedId = true)
    var id: Int = 0

    @DatabaseField(index = true)
    var userId: Int = 0

    @DatabaseField
    var itemId: Int = 0

    @DatabaseField
    var calendar: Boolean = false
}
