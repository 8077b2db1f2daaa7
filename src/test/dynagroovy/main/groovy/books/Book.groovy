package books

import com.gd.magic.RootEntity

class Book extends RootEntity {
    String title
    Author author
}
