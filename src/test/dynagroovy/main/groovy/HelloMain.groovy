class HelloMain {
    static void main(String[] args) {
        println "HelloMain ran, Greeter says " + new Greeter().text()
    }
}
