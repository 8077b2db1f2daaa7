package books

import com.gd.magic.RootEntity

class Author extends RootEntity {
    String name
    Set books
    static hasMany = [books: Book]
}
