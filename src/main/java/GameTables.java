interface GameTables {
}
