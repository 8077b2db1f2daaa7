class Greeter {
    String text() { "v1" }
}
