import books.Book

/* runs through TestInterceptor: what it stores is rolled back */
class BookRollbackTest extends com.gd.magic.groovy.GroovyTestCase {
    void testStore() {
        Book.createByTitle("Rolled Back").persist()
        assertEquals 1, Book.findByTitle("Rolled Back").size()
    }
}
