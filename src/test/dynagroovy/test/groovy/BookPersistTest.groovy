import books.Book

/* persistant: runs through the transactional proxy, what it stores is kept */
class BookPersistTest extends com.gd.magic.groovy.GroovyTestCase {
    static persistant = true

    void testStore() {
        Book.createByTitle("Kept").persist()
        assertEquals 1, Book.findByTitle("Kept").size()
    }
}
