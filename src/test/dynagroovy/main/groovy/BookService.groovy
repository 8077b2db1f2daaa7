import com.gd.magic.Service

/* Book and Author (package books, not imported) are reached by class name: entity stubs */
class BookService implements Service {
    def add(String title, String authorName) {
        def author = Author.loadByName(authorName)
        if (author == null) {
            author = Author.createByName(authorName)
            author.persist()
        }
        def book = Book.createByTitle(title)
        book.author = author
        book.persist()
        logger.info("added " + title)
        book
    }

    def titlesOf(String authorName) { Book.findByAuthor_name(authorName)*.title.sort() }

    def addThroughTx(String title, String authorName) { tx.add(title, authorName) }

    def greeting() { greeterService.hello() }

    def loggerName() { logger.name }

    def message(String arg) { X("MAGIC_TASK_DUP", arg) }
}
